// Stand-in for the app's backend (ru.dratador.app), written for local runs and tests only.
// The in-memory records the stand-in keeps. Plain mutable holders; BackendStandIn guards them with one lock.
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Holder of the record types; BackendStandIn imports them with backend.Model.*. */
final class Model {
  private Model() {}

  static final class Family {
    String id, name, timezone = "Europe/Moscow";
    int quietStart = 21 * 60, quietEnd = 8 * 60;
    boolean libraryEnabled = true;
  }

  static final class User {
    String id, familyId, role, name, email = "", passwordHash = "", pin = "";
    // child game state
    String characterId = "girl";
    String[] look;
    long balanceKopecks;
    int xp, coins;
    final Map<String, Integer> stats = new LinkedHashMap<>();
    final Set<String> unlocked = new HashSet<>();
    final Set<LocalDate> approvalDays = new HashSet<>();
    final Set<LocalDate> repairedDays = new HashSet<>();
    final Map<String, Integer> repairsByMonth = new HashMap<>();
    final Map<LocalDate, Integer> bossDamage = new HashMap<>();
    final Map<String, String> achievements = new HashMap<>(); // id -> unlocked_at
    final Map<String, Integer> counters = new HashMap<>(); // approvals, chests_opened, ...

    int counter(String key) {
      return counters.getOrDefault(key, 0);
    }

    void bump(String key) {
      counters.merge(key, 1, Integer::sum);
    }
  }

  static final class Session {
    String userId, accessToken, refreshToken, deviceName, pushProvider = "", pushToken = "";
    Instant accessExpiresAt;
    boolean revoked;
  }

  static final class Challenge {
    String id, email, code, linkToken, deviceName;
    Instant expiresAt;
    int attempts;
    boolean used;
  }

  static final class Invite {
    String code, familyId, childName;
    Instant expiresAt;
    String usedBy = "";
  }

  static final class Task {
    String id, familyId, childId, title, description, difficulty, category, origin, deadlineAt = "";
    String status = "AVAILABLE", statusBeforeExpiry = "", statusComment = "", submissionComment = "";
    String createdAt, submittedAt = "", approvedAt = "";
    long rewardKopecks;
    int xp;
    boolean requireComment, requirePhoto, requireVideo, warned24h, warned2h;
    String recurrenceRule = "", recurrenceEndsAt = "";
    List<Integer> recurrenceWeekdays = new ArrayList<>();
    int recurrenceIntervalDays;
    List<String> mediaIds = new ArrayList<>();
  }

  static final class Withdrawal {
    String id, childId, familyId, status = "PENDING", comment = "", requestedAt, decidedAt = "";
    long amountKopecks;
  }

  static final class Chest {
    String id, ownerId, source, rarity, message = "", cosmeticId = "", openedAt = "", createdAt;
    int coinsInstead;
  }

  static final class Reward {
    String id, familyId, title, description = "", icon = "gift", imageUrl = "";
    int priceCrystals;
    Integer stock;
    boolean active = true;
  }

  static final class Redemption {
    String id, rewardId, childId, familyId, title, status = "REQUESTED", comment = "", requestedAt, decidedAt = "";
    int priceCrystals;
  }

  static final class Media {
    String id, taskId = "", rewardId = "", ownerId, kind, contentType, status = "PENDING", sig;
    long sizeBytes;
    int durationSeconds;
    byte[] bytes;
  }

  static final class Notification {
    long seq;
    String id, userId, kind, taskId = "", withdrawalId = "", createdAt;
    org.json.JSONObject payload;
    boolean seen, read;
  }
}
