// Stand-in for the app's backend (ru.dratador.app), written for local runs and tests only.
// Fixed game content of the stand-in: cosmetics, sets, quests, achievements and the level rules.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {
  private Catalog() {}

  static final String[] CHARACTERS = {"girl", "boy"};
  static final String[] RARITIES = {"COMMON", "UNCOMMON", "RARE", "LEGENDARY"};
  static final String[] CATEGORIES = {"HOME", "STUDY", "RESPONSIBILITY", "SELF"};
  static final int CHEST_PRICE = 20;
  static final int COSMETIC_PRICE = 80;
  static final int BOSS_HP = 150;
  static final int START_FREEZES = 2;
  static final int STREAK_REPAIR_PRICE = 30;
  static final int[] STREAK_MILESTONES = {3, 7, 14, 21, 28, 30, 50, 100};

  /** One cosmetic. unlockKind: STARTER, CHEST, LEVEL, STREAK, SHOP or SET. */
  static final class Item {
    final String id, kind, characterId, layer, rarity, setId, unlockKind;
    final int unlockValue;

    Item(String id, String kind, String characterId, String layer, String rarity, String setId, String unlockKind, int unlockValue) {
      this.id = id; this.kind = kind; this.characterId = characterId; this.layer = layer; this.rarity = rarity;
      this.setId = setId; this.unlockKind = unlockKind; this.unlockValue = unlockValue;
    }

    String label() {
      switch (unlockKind) {
        case "LEVEL": return "Уровень " + unlockValue;
        case "STREAK": return "Серия " + unlockValue + " " + dayWord(unlockValue);
        case "CHEST": return "Из сундука";
        case "SHOP": return "За " + COSMETIC_PRICE + " кристаллов";
        case "SET": return "За сет «" + SET_TITLES.get(setId) + "»";
        default: return "";
      }
    }
  }

  // suffix, layer, unlock ("STARTER", "SHOP", "CHEST:RARITY", "LEVEL:n", "STREAK:n"), set id
  private static final String[][] AVATAR = {
      {"skin_01", "BODY", "STARTER"}, {"skin_02", "BODY", "STARTER"}, {"skin_03", "BODY", "STARTER"}, {"skin_04", "BODY", "STARTER"},
      {"shoes_01", "SHOES", "STARTER"}, {"shoes_02", "SHOES", "CHEST:COMMON"}, {"shoes_03", "SHOES", "CHEST:UNCOMMON"},
      {"shoes_04", "SHOES", "CHEST:RARE"},
      {"clothes_01", "CLOTHES", "STARTER"}, {"clothes_02", "CLOTHES", "LEVEL:3"}, {"clothes_03", "CLOTHES", "STREAK:14"},
      {"clothes_04", "CLOTHES", "LEVEL:5"}, {"clothes_05", "CLOTHES", "LEVEL:8"}, {"clothes_06", "CLOTHES", "LEVEL:12"},
      {"clothes_07", "CLOTHES", "CHEST:COMMON"}, {"clothes_08", "CLOTHES", "CHEST:UNCOMMON"},
      {"clothes_09", "CLOTHES", "CHEST:LEGENDARY", "set_astronaut"}, {"clothes_10", "CLOTHES", "CHEST:RARE", "set_pirate"},
      {"clothes_11", "CLOTHES", "CHEST:RARE", "set_ninja"}, {"clothes_12", "CLOTHES", "CHEST:RARE", "set_explorer"},
      {"clothes_13", "CLOTHES", "STREAK:30", "set_midnight"},
      {"hair_01", "HAIR", "STARTER"}, {"hair_02", "HAIR", "STARTER"}, {"hair_03", "HAIR", "STARTER"}, {"hair_04", "HAIR", "STARTER"},
      {"hair_05", "HAIR", "STARTER"}, {"hair_06", "HAIR", "CHEST:COMMON"}, {"hair_07", "HAIR", "CHEST:UNCOMMON"},
      {"hair_08", "HAIR", "CHEST:RARE"}, {"hair_09", "HAIR", "STREAK:14"},
      {"accessory_star", "ACCESSORY", "STREAK:7"}, {"accessory_crossbody", "ACCESSORY", "LEVEL:6"},
      {"accessory_waistbag", "ACCESSORY", "LEVEL:9"}, {"accessory_gloves", "ACCESSORY", "CHEST:COMMON"},
      {"accessory_oxygenpack", "ACCESSORY", "LEVEL:16", "set_astronaut"}, {"accessory_katana", "ACCESSORY", "CHEST:LEGENDARY", "set_ninja"},
      {"accessory_binoculars", "ACCESSORY", "LEVEL:24", "set_explorer"}, {"accessory_cutlass", "ACCESSORY", "CHEST:LEGENDARY", "set_pirate"},
      {"accessory_watch", "ACCESSORY", "CHEST:COMMON"}, {"accessory_pouch", "ACCESSORY", "CHEST:COMMON"},
      {"accessory_backpack", "ACCESSORY", "CHEST:UNCOMMON"}, {"accessory_camera", "ACCESSORY", "CHEST:UNCOMMON"},
      {"accessory_chaincross", "ACCESSORY", "CHEST:RARE"}, {"accessory_chainlock", "ACCESSORY", "CHEST:RARE"},
      {"accessory_chainmoon", "ACCESSORY", "LEVEL:20", "set_midnight"},
      {"emotion_calm", "EMOTION", "STARTER"}, {"emotion_happy", "EMOTION", "LEVEL:2"}, {"emotion_new", "EMOTION", "LEVEL:4"},
      {"emotion_sleepy", "EMOTION", "CHEST:COMMON"}, {"emotion_wink", "EMOTION", "CHEST:UNCOMMON"},
      {"emotion_proud", "EMOTION", "CHEST:RARE"}, {"emotion_laugh", "EMOTION", "SHOP"}, {"emotion_focused", "EMOTION", "SHOP"},
      {"headwear_beanie", "HEADWEAR", "LEVEL:13"}, {"headwear_cap", "HEADWEAR", "SHOP"},
      {"headwear_helmet", "HEADWEAR", "LEVEL:18", "set_astronaut"}, {"headwear_tricorn", "HEADWEAR", "STREAK:28", "set_pirate"},
      {"headwear_ninjaband", "HEADWEAR", "STREAK:21", "set_ninja"}, {"headwear_safari", "HEADWEAR", "LEVEL:22", "set_explorer"},
      {"headwear_chaincap", "HEADWEAR", "LEVEL:26", "set_midnight"},
  };
  // id, kind, unlock
  private static final String[][] SHARED = {
      {"bg_01", "BACKGROUND", "STARTER"}, {"bg_02", "BACKGROUND", "LEVEL:7"}, {"bg_03", "BACKGROUND", "LEVEL:11"},
      {"bg_04", "BACKGROUND", "LEVEL:15"}, {"bg_05", "BACKGROUND", "LEVEL:19"}, {"bg_06", "BACKGROUND", "CHEST:COMMON"},
      {"bg_07", "BACKGROUND", "CHEST:UNCOMMON"}, {"bg_08", "BACKGROUND", "CHEST:RARE"}, {"bg_09", "BACKGROUND", "CHEST:LEGENDARY"},
      {"card_01", "CARD", "STARTER"}, {"card_02", "CARD", "CHEST:COMMON"}, {"card_03", "CARD", "CHEST:UNCOMMON"},
      {"card_04", "CARD", "CHEST:RARE"}, {"card_05", "CARD", "CHEST:LEGENDARY"}, {"card_06", "CARD", "LEVEL:10"},
      {"card_07", "CARD", "LEVEL:20"}, {"card_08", "CARD", "LEVEL:30"}, {"card_09", "CARD", "LEVEL:40"},
      {"title_level_10", "TITLE", "LEVEL:10"}, {"title_level_20", "TITLE", "LEVEL:20"}, {"title_level_30", "TITLE", "LEVEL:30"},
      {"title_level_40", "TITLE", "LEVEL:40"}, {"title_level_50", "TITLE", "LEVEL:50"},
  };
  static final Map<String, String> SET_TITLES = new LinkedHashMap<>();
  static {
    SET_TITLES.put("set_astronaut", "Космонавт");
    SET_TITLES.put("set_pirate", "Пират");
    SET_TITLES.put("set_ninja", "Ниндзя");
    SET_TITLES.put("set_explorer", "Проводник");
    SET_TITLES.put("set_midnight", "Полночь");
  }

  static final Map<String, Item> ITEMS = new LinkedHashMap<>();
  static {
    for (String character : CHARACTERS) {
      for (String[] row : AVATAR) {
        add(character + "_" + row[0], "AVATAR", character, row[1], row[2], row.length > 3 ? row[3] : "");
      }
    }
    for (String[] row : SHARED) add(row[0], row[1], "", "", row[2], "");
    for (String set : SET_TITLES.keySet()) {
      String id = "title_" + set;
      ITEMS.put(id, new Item(id, "TITLE", "", "", "LEGENDARY", set, "SET", 0));
    }
  }

  private static void add(String id, String kind, String character, String layer, String unlock, String setId) {
    String[] parts = unlock.split(":");
    String unlockKind = parts[0];
    String rarity;
    int value = 0;
    if (unlockKind.equals("CHEST")) rarity = parts[1]; else {
      if (parts.length > 1) value = Integer.parseInt(parts[1]);
      rarity = unlockKind.equals("STARTER") ? "COMMON" : unlockKind.equals("STREAK") ? "RARE" : "UNCOMMON";
    }
    ITEMS.put(id, new Item(id, kind, character, layer, rarity, setId, unlockKind, value));
  }

  /** Ids of a set's items for one character (the title is the set's reward, not a member). */
  static List<String> setItems(String setId, String character) {
    List<String> out = new ArrayList<>();
    for (Item item : ITEMS.values()) if (item.setId.equals(setId) && item.characterId.equals(character)) out.add(item.id);
    return out;
  }

  static String[] starterLook(String character) {
    // character, skin, clothes, hair, shoes, headwear, accessory, emotion, background, card, title
    return new String[] {character, character + "_skin_01", character + "_clothes_01", character + "_hair_01",
        character + "_shoes_01", "", "", character + "_emotion_calm", "bg_01", "card_01", ""};
  }

  static final String[] LOOK_KEYS = {"character_id", "skin_id", "clothes_id", "hair_id", "shoes_id", "headwear_id",
      "accessory_id", "emotion_id", "background_id", "card_id", "title_id"};
  /** What each look key may hold: the cosmetic kind, or the avatar layer. */
  static final String[] LOOK_SLOTS = {"", "BODY", "CLOTHES", "HAIR", "SHOES", "HEADWEAR", "ACCESSORY", "EMOTION",
      "BACKGROUND", "CARD", "TITLE"};

  // ---- levels --------------------------------------------------------------------------------

  static int xpForNext(int level) { return 60 + 20 * (level - 1); }

  static int levelFor(int totalXp) {
    int level = 1;
    for (; totalXp >= xpForNext(level); level++) totalXp -= xpForNext(level);
    return level;
  }

  static int xpIntoLevel(int totalXp) {
    for (int level = 1; totalXp >= xpForNext(level); level++) totalXp -= xpForNext(level);
    return totalXp;
  }

  static String career(int level) {
    if (level >= 30) return "Легенда";
    if (level >= 20) return "Герой";
    if (level >= 10) return "Мастер";
    if (level >= 6) return "Умелец";
    if (level >= 3) return "Помощник";
    return "Новичок";
  }

  /** Matches the app's level sheet: 1 means a chest, 2 means 50 crystals, 0 and 3 give nothing. */
  static int levelRotationStep(int level) {
    if (level < 2) return 0;
    return (level - level / 10 - 2) % 4;
  }

  static int xpFor(String difficulty) {
    String d = difficulty.toLowerCase();
    return d.equals("easy") ? 10 : d.equals("hard") ? 35 : 20;
  }

  static int coinsInstead(String rarity) {
    return new int[] {10, 20, 40, 100}[Math.max(0, java.util.Arrays.asList(RARITIES).indexOf(rarity))];
  }

  // ---- quests: id, title, description, category, difficulty, xp ------------------------------

  static final String[][] STARTER_QUESTS = {
      {"starter_bed", "Заправить кровать", "Утром заправь кровать сам", "HOME", "easy", "10"},
      {"starter_dishes", "Помыть посуду", "Помой посуду после ужина", "HOME", "normal", "20"},
      {"starter_homework", "Сделать уроки", "Сделай домашнее задание без напоминаний", "STUDY", "normal", "20"},
      {"starter_read", "Почитать 20 минут", "Почитай книгу 20 минут", "STUDY", "easy", "10"},
      {"starter_pet", "Покормить питомца", "Покорми питомца и налей воды", "RESPONSIBILITY", "easy", "10"},
      {"starter_sport", "Зарядка", "Сделай зарядку 10 минут", "SELF", "easy", "10"},
  };
  static final String[][] LIBRARY_QUESTS = {
      {"lib_room", "Убрать комнату", "Разложи вещи по местам и пропылесось", "HOME", "normal", "20"},
      {"lib_trash", "Вынести мусор", "Вынеси мусор и поставь новый пакет", "HOME", "easy", "10"},
      {"lib_cook", "Приготовить завтрак", "Приготовь завтрак для семьи", "HOME", "hard", "35"},
      {"lib_poem", "Выучить стихотворение", "Выучи стихотворение и расскажи его", "STUDY", "hard", "35"},
      {"lib_words", "10 новых слов", "Выучи 10 новых иностранных слов", "STUDY", "normal", "20"},
      {"lib_plants", "Полить цветы", "Полей все цветы дома", "RESPONSIBILITY", "easy", "10"},
      {"lib_backpack", "Собрать рюкзак", "Вечером собери рюкзак на завтра", "RESPONSIBILITY", "easy", "10"},
      {"lib_walk", "Прогулка без телефона", "Погуляй час без телефона", "SELF", "normal", "20"},
  };

  static String[] quest(String[][] table, String id) {
    for (String[] row : table) if (row[0].equals(id)) return row;
    return null;
  }

  // ---- achievements: id, title, description, category, icon, metric, target, hidden ----------

  static final String[][] ACHIEVEMENTS = {
      {"first_quest", "Первое задание", "Выполни первое задание", "TASKS", "token_star", "approvals", "1", "false"},
      {"quests_10", "Десять заданий", "Выполни 10 заданий", "TASKS", "token_trophy", "approvals", "10", "false"},
      {"quests_50", "Полсотни", "Выполни 50 заданий", "TASKS", "token_trophy", "approvals", "50", "false"},
      {"streak_7", "Неделя подряд", "Держи серию 7 дней", "STREAK", "token_flame", "best_streak", "7", "false"},
      {"streak_30", "Месяц подряд", "Держи серию 30 дней", "STREAK", "token_flame", "best_streak", "30", "false"},
      {"level_5", "Пятый уровень", "Дорасти до 5 уровня", "LEVEL", "xp_shield", "level", "5", "false"},
      {"level_10", "Десятый уровень", "Дорасти до 10 уровня", "LEVEL", "xp_shield", "level", "10", "false"},
      {"first_chest", "Первый сундук", "Открой сундук", "COLLECTION", "chest", "chests_opened", "1", "false"},
      {"first_reward", "Первая награда", "Получи награду от родителей", "REWARDS", "crystal", "rewards_fulfilled", "1", "false"},
      {"boss_slayer", "Победитель босса", "Победи босса недели", "BOSS", "token_medal", "bosses_defeated", "1", "true"},
  };

  static String dayWord(int count) {
    int mod100 = count % 100;
    if (mod100 >= 11 && mod100 <= 14) return "дней";
    switch (count % 10) {
      case 1: return "день";
      case 2: case 3: case 4: return "дня";
      default: return "дней";
    }
  }
}
