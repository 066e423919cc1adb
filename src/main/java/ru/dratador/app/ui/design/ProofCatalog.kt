/*
 * Builds the avatar item catalog once, when the object is initialized, by expanding the
 * per-character spec list into `items`, and indexes it by id in `byId` and by character in
 * `characterIds`. `sanitize` is the gate for looks. `layersFor` passes every look through it
 * before resolving ids to items. `starterFor` and `wornIn` are thin filters over `layersFor`, so
 * every rendering query sees a look that has already been checked. All state is immutable after
 * initialization, so lookups need no call order.
 */
package ru.dratador.app.ui.design

/**
 * Каталог вещей аватара: персонажи, вещи по слоям и приведение образа к допустимому виду.
 *
 * id вещи — `{characterId}_{suffix}`, ресурс — `avatar_<id>`, геометрия — из [AvatarBoundsTable].
 */
object ProofCatalog {

    /**
     * The order of this list sets the order of the `flatMap` below, and `characterIds` is derived
     * from it. Any id added here gets the full spec list from `specs`; only "girl" changes display
     * names.
     */
    val characters: List<AvatarCharacter> = listOf(
        AvatarCharacter("boy", "Мальчик"),
        AvatarCharacter("girl", "Девочка"),
    )

    /** Полный каталог: вещи всех персонажей, отсортированные по порядку слоя. */
    val items: List<AvatarItem> = characters
        .flatMap { character ->
            specs(character.id).map { s ->
                val id = "${character.id}_${s.suffix}"
                // For character "boy" and suffix "hair_03", the id is "boy_hair_03" and the
                // drawable name is "avatar_boy_hair_03". The `sortedBy` that follows is stable, so
                // items within one layer keep the character order and the spec order. That is the
                // order `itemsFor` returns them in: all boy items of a layer come before the girl
                // ones.
                AvatarItem(
                    id = id,
                    characterId = character.id,
                    layer = s.layer,
                    drawableName = "avatar_$id",
                    displayName = s.displayName,
                    unlockLabel = s.unlockLabel,
                    bounds = AvatarBoundsTable.of(id),
                )
            }
        }
        .sortedBy { it.layer.order }

    /**
     * This must stay declared after `items`, because object properties initialize top to bottom
     * and an earlier declaration would read `items` before it is set. `associateBy` keeps the last
     * item for a repeated key. Ids do not collide across characters because each id is prefixed
     * with its character id.
     */
    private val byId: Map<String, AvatarItem> = items.associateBy { it.id }
    /**
     * Held as a set so that the membership check in `sanitize` does not scan `characters`.
     */
    private val characterIds: Set<String> = characters.map { it.id }.toSet()

    /** Все вещи выбранного персонажа на слое (для гардероба). */
    fun itemsFor(characterId: String, layer: AvatarLayer): List<AvatarItem> =
        items.filter { it.characterId == characterId && it.layer == layer }

    /**
     * Приводит [look] к инвариантам: персонаж известен, каждый обязательный слот содержит вещь
     * своего слоя и выбранного персонажа. Неизвестный персонаж даёт общий стартер, неверный
     * обязательный слот — стартер этого персонажа; неверные аксессуар и головной убор снимаются.
     */
    fun sanitize(look: AvatarLook): AvatarLook {
        // An unknown character cannot be repaired slot by slot, because every item check below
        // depends on it, so the whole look is discarded.
        if (look.characterId !in characterIds) return AvatarLook.starter
        // Pairs each mandatory slot's id with the layer its item must be on. `holds` checks both
        // values together.
        val requiredBySlot = listOf(
            look.skinId to AvatarLayer.BODY,
            look.clothesId to AvatarLayer.CLOTHES,
            look.hairId to AvatarLayer.HAIR,
            look.shoesId to AvatarLayer.SHOES,
            look.emotionId to AvatarLayer.EMOTION,
        )
        // `any` stops at the first failing slot. One bad slot replaces the entire look with the
        // character's starter, not just that slot, so valid choices in other slots are lost too.
        // Example: a "girl" look whose skinId is "boy_skin_01" fails here: the layer matches, but
        // the owner does not.
        if (requiredBySlot.any { (id, layer) -> !holds(id = id, layer = layer, characterId = look.characterId) }) {
            // The character id has already passed the check above, so `starterOf` receives a known
            // character.
            return AvatarLook.starterOf(look.characterId)
        }
        // Copied into a local so that, after the null test, it can be passed to `holds` as a
        // non-null String.
        val accessoryId = look.accessoryId
        // Null means no accessory is worn, and that counts as valid. Only a non-null id is checked
        // against the catalog.
        val accessoryValid = accessoryId == null || holds(
            id = accessoryId,
            layer = AvatarLayer.ACCESSORY,
            characterId = look.characterId,
        )
        // Same local-copy pattern as the accessory, for the same smart-cast reason.
        val headwearId = look.headwearId
        // As with the accessory, null is valid and only a present id must be a headwear item of
        // this character.
        val headwearValid = headwearId == null || holds(
            id = headwearId,
            layer = AvatarLayer.HEADWEAR,
            characterId = look.characterId,
        )
        // When nothing needs changing, the same instance is returned, so callers that compare
        // looks see no change.
        if (accessoryValid && headwearValid) return look
        // Only the invalid optional slots are cleared. A valid accessory survives an invalid
        // headwear, and the reverse.
        return look.copy(
            accessoryId = if (accessoryValid) look.accessoryId else null,
            headwearId = if (headwearValid) look.headwearId else null,
        )
    }

    /**
     * Returns true only when the id exists and its item sits on the expected layer for the
     * expected character. Example: "girl_hair_01" with HAIR and "boy" gives false.
     */
    private fun holds(id: String, layer: AvatarLayer, characterId: String): Boolean {
        // An unknown id, such as one left in saved data after its item was removed from the specs,
        // fails here instead of throwing.
        val item = byId[id] ?: return false
        return item.layer == layer && item.characterId == characterId
    }

    /** Слои, реально рисуемые для [look], по возрастанию порядка слоя. */
    fun layersFor(look: AvatarLook): List<AvatarItem> {
        // Sanitizing first means the required ids of a look that passed the checks are all present
        // in `byId`.
        val cleanLook = sanitize(look)
        // The order of this list does not matter, because `sortedBy` reorders by layer.
        // `filterNotNull` drops empty optional slots and any lookup that still misses.
        return listOf(
            byId[cleanLook.skinId],
            byId[cleanLook.shoesId],
            byId[cleanLook.clothesId],
            byId[cleanLook.hairId],
            cleanLook.headwearId?.let(byId::get),
            cleanLook.accessoryId?.let(byId::get),
            byId[cleanLook.emotionId],
        )
            .filterNotNull()
            .sortedBy { it.layer.order }
    }

    /** Стартовая вещь [characterId] для [layer] (срез [AvatarLook.starterOf]) или `null`, если её нет. */
    fun starterFor(characterId: String, layer: AvatarLayer): AvatarItem? =
        layersFor(AvatarLook.starterOf(characterId)).firstOrNull { it.layer == layer }

    /** Вещь, которую [look] носит на [layer], или `null`, если на этом слое ничего не выбрано. */
    fun wornIn(look: AvatarLook, layer: AvatarLayer): AvatarItem? =
        layersFor(look).firstOrNull { it.layer == layer }

    /**
     * Метаданные вещи: суффикс id, слой, отображаемое имя и текст анлока
     * (`null` — вещь доступна сразу). Геометрия берётся из `AvatarBoundsTable.of(id)`.
     */
    private data class Spec(
        val suffix: String,
        val layer: AvatarLayer,
        val displayName: String,
        val unlockLabel: String? = null,
    )

    /**
     * Each character gets the same suffixes, layers and unlock labels; only some display names
     * depend on the character. Position in this list matters only among items of the same layer,
     * where it becomes the wardrobe order.
     */
    private fun specs(characterId: String): List<Spec> {
        /**
         * Any character id other than "girl" gets the boy names.
         */
        val girl = characterId == "girl"
        /**
         * There are 60 entries, so the two characters yield 120 items. Each suffix must appear
         * once, since a repeat would produce a duplicate id and `byId` would keep only the later
         * item.
         */
        return listOf(
            Spec("skin_01", AvatarLayer.BODY, "Светлый тон"),
            Spec("skin_02", AvatarLayer.BODY, "Тёплый тон"),
            Spec("skin_03", AvatarLayer.BODY, "Смуглый тон"),
            Spec("skin_04", AvatarLayer.BODY, "Оливковый тон"),

            Spec("shoes_01", AvatarLayer.SHOES, "Белые кроссовки"),
            Spec("shoes_02", AvatarLayer.SHOES, if (girl) "Чёрные ботинки" else "Чёрные кроссовки", unlockLabel = "Из сундука"),
            Spec("shoes_03", AvatarLayer.SHOES, "Песочные ботинки", unlockLabel = "Из сундука"),

            Spec("clothes_01", AvatarLayer.CLOTHES, "Базовое худи"),
            Spec("clothes_02", AvatarLayer.CLOTHES, if (girl) "Сиреневый бомбер" else "Оливковый бомбер", unlockLabel = "Уровень 3"),
            Spec("clothes_03", AvatarLayer.CLOTHES, if (girl) "Шалфейный свитшот" else "Ржавый свитшот", unlockLabel = "Серия 14 дней"),
            Spec("clothes_04", AvatarLayer.CLOTHES, if (girl) "Жёлтое худи" else "Горчичное худи", unlockLabel = "Уровень 5"),
            Spec("clothes_05", AvatarLayer.CLOTHES, "Угольная толстовка", unlockLabel = "Уровень 8"),
            Spec("clothes_06", AvatarLayer.CLOTHES, if (girl) "Пыльно-розовый свитшот" else "Зелёный свитшот", unlockLabel = "Уровень 12"),
            Spec("clothes_07", AvatarLayer.CLOTHES, if (girl) "Бирюзовое худи" else "Синяя ветровка", unlockLabel = "Из сундука"),
            Spec("clothes_08", AvatarLayer.CLOTHES, "Какао-джемпер", unlockLabel = "Из сундука"),

            Spec("hair_01", AvatarLayer.HAIR, if (girl) "Длинные прямые" else "Короткая стрижка"),
            Spec("hair_02", AvatarLayer.HAIR, if (girl) "Длинные волнистые" else "Кудри"),
            Spec("hair_03", AvatarLayer.HAIR, if (girl) "Косички" else "Песочный блонд"),
            Spec("hair_04", AvatarLayer.HAIR, if (girl) "Медно-рыжие волосы" else "Чёрные волосы с хохолком"),
            Spec("hair_05", AvatarLayer.HAIR, if (girl) "Чёрные волосы с чёлкой" else "Пепельно-серые волосы"),

            Spec("accessory_star", AvatarLayer.ACCESSORY, "Звёздный браслет", unlockLabel = "Серия 7 дней"),
            Spec("accessory_crossbody", AvatarLayer.ACCESSORY, if (girl) "Сиреневая сумка через плечо" else "Тёмно-синяя сумка через плечо", unlockLabel = "Уровень 6"),
            Spec("accessory_waistbag", AvatarLayer.ACCESSORY, "Чёрная поясная сумка", unlockLabel = "Уровень 9"),
            Spec("accessory_gloves", AvatarLayer.ACCESSORY, "Серые митенки", unlockLabel = "Из сундука"),

            Spec("emotion_calm", AvatarLayer.EMOTION, "Спокойствие"),
            Spec("emotion_happy", AvatarLayer.EMOTION, "Радость", unlockLabel = "Уровень 2"),
            Spec("emotion_new", AvatarLayer.EMOTION, "Восторг", unlockLabel = "Уровень 4"),

            Spec("hair_06", AvatarLayer.HAIR, if (girl) "Сиреневые длинные" else "Рыжий ёршик", unlockLabel = "Из сундука"),
            Spec("hair_07", AvatarLayer.HAIR, if (girl) "Тёмные длинные" else "Платиновый блонд", unlockLabel = "Из сундука"),
            Spec("hair_08", AvatarLayer.HAIR, if (girl) "Золотистые локоны" else "Тёмные кудри", unlockLabel = "Из сундука"),
            Spec("clothes_09", AvatarLayer.CLOTHES, "Скафандр", unlockLabel = "Из сундука"),
            Spec("clothes_10", AvatarLayer.CLOTHES, "Пиратский камзол", unlockLabel = "Из сундука"),
            Spec("clothes_11", AvatarLayer.CLOTHES, "Костюм ниндзя", unlockLabel = "Из сундука"),
            Spec("clothes_12", AvatarLayer.CLOTHES, "Куртка исследователя", unlockLabel = "Из сундука"),
            Spec("headwear_beanie", AvatarLayer.HEADWEAR, "Шапка-бини", unlockLabel = "Уровень 13"),

            Spec("headwear_cap", AvatarLayer.HEADWEAR, "Кепка", unlockLabel = "За 80 кристаллов"),
            Spec("headwear_helmet", AvatarLayer.HEADWEAR, "Шлем космонавта", unlockLabel = "Уровень 18"),
            Spec("headwear_tricorn", AvatarLayer.HEADWEAR, "Пиратская треуголька", unlockLabel = "Серия 28 дней"),
            Spec("headwear_ninjaband", AvatarLayer.HEADWEAR, "Повязка ниндзя", unlockLabel = "Серия 21 день"),
            Spec("headwear_safari", AvatarLayer.HEADWEAR, "Шляпа исследователя", unlockLabel = "Уровень 22"),
            Spec("accessory_oxygenpack", AvatarLayer.ACCESSORY, "Кислородный баллон", unlockLabel = "Уровень 16"),
            Spec("accessory_katana", AvatarLayer.ACCESSORY, "Катана", unlockLabel = "Из сундука"),
            Spec("accessory_binoculars", AvatarLayer.ACCESSORY, "Бинокль", unlockLabel = "Уровень 24"),
            Spec("accessory_cutlass", AvatarLayer.ACCESSORY, "Абордажная сабля", unlockLabel = "Из сундука"),

            Spec("accessory_watch", AvatarLayer.ACCESSORY, "Наручные часы", unlockLabel = "Из сундука"),
            Spec("accessory_pouch", AvatarLayer.ACCESSORY, "Мешочек", unlockLabel = "Из сундука"),
            Spec("accessory_backpack", AvatarLayer.ACCESSORY, "Рюкзак", unlockLabel = "Из сундука"),
            Spec("accessory_camera", AvatarLayer.ACCESSORY, "Фотоаппарат", unlockLabel = "Из сундука"),
            Spec("emotion_sleepy", AvatarLayer.EMOTION, "Сонливость", unlockLabel = "Из сундука"),
            Spec("emotion_wink", AvatarLayer.EMOTION, "Подмигивание", unlockLabel = "Из сундука"),
            Spec("emotion_proud", AvatarLayer.EMOTION, "Гордость", unlockLabel = "Из сундука"),
            Spec("emotion_laugh", AvatarLayer.EMOTION, "Смех", unlockLabel = "За 80 кристаллов"),
            Spec("emotion_focused", AvatarLayer.EMOTION, "Сосредоточенность", unlockLabel = "За 80 кристаллов"),

            Spec("clothes_13", AvatarLayer.CLOTHES, "Полуночное худи", unlockLabel = "Серия 30 дней"),
            Spec("headwear_chaincap", AvatarLayer.HEADWEAR, "Кепка с цепью", unlockLabel = "Уровень 26"),
            Spec("accessory_chaincross", AvatarLayer.ACCESSORY, "Цепочка с крестиком", unlockLabel = "Из сундука"),
            Spec("accessory_chainlock", AvatarLayer.ACCESSORY, "Цепочка с замочком", unlockLabel = "Из сундука"),
            Spec("accessory_chainmoon", AvatarLayer.ACCESSORY, "Цепочка с полумесяцем", unlockLabel = "Уровень 20"),
            Spec("shoes_04", AvatarLayer.SHOES, "Платформы с пряжками", unlockLabel = "Из сундука"),
            Spec("hair_09", AvatarLayer.HAIR, "Чёрные с розовой прядью", unlockLabel = "Серия 14 дней"),
        )
    }
}
