package app.util

/**
 * Intervals here are in mixed units. basePeriod and additionalPeriod have no suffix: 20 * 60 =
 * 1200, plus 100 gives 1300. The values further down are in milliseconds.
 */
object AppConstants {
    // Все разрешения получены
    val allPermission = "all_permission"
    // Базовый интервал
    val basePeriod: Long = 20 * 60L
    // Дополнительное время работы в фоновом режиме
    val additionalPeriod = basePeriod + 100

    // Ключ признака проверки медиафайлов
    val mediaAmountTag = "ismediachecked"
    // Файл с настройками, имя файла с настройками
    val settingsFileName = "UsersPrefs"

    /**
     * Day comes before month, and HH is the 24-hour clock, so 2 PM is written as 14.
     */
    val standardDateFormat = "dd/MM/yyyy HH:mm:ss"

    // признак авторизованного пользователя
    val loggedInKey = "isLoggedIn"
    // логин пользователя
    val logInKey = "log_in"
    // пароль пользователя
    val passwordKey = "pass_word"
    // основной режим работы
    val workModeKey = "workMode"
    val sosModeKey = "sosMode"
    // Ключ для кэширования номера телефона
    val phoneKey = "phone"
    // Ключ, для хранения состояния включенности фонового режима
    val backgroundModeOffKey = "background_mode_off"

    private val lastSentTag = "s_last_sent"
    private val checkInLastSendTag = "check_in_last_sent"
    private val geoDataKeyTag = "position"
    val disabledKey = "generated"
    val accuracyKey = "accuracy"

    // Ключи extra для интентов
    val sosExtra = "com.calderel.sicuropeople.extra.SOS"
    val checkInExtra = "com.calderel.sicuropeople.extra.CHECK_IN"
    val messageExtra = "com.calderel.sicuropeople.extra.MESSAGE"
    val satellitesTag = "com.sicuro.tracker.extra.SATELLITES"

    val one = 1
    val two = 2

    // признак первого запуска приложения
    val firstStartKey = "firststart"

    val sendIntervalMs = 30 * 1000L // 30 секунд  = 30000мс
    val locationIntervalMs = 15 * 60 * 1000L // 15 минут, 15*60*1000 = 900000мс
    val second = 1000 // 1 секунда = 1000мс
    /**
     * 60 * 60 * 1000 = 3600000 ms, which is one hour.
     */
    val heartbeatIntervalMs = 3600000
    // шрифт ttf
    val fontFileName  = "exo_regular.ttf"

    //// ошибки
    val error01 = "ERROR_01"
    val error02 = "ERROR_02"
    val error03 = "ERROR_03"
    /**
     * This is an alias, not a separate code, so a database version error reports as ERROR_03.
     */
    val DbVersionError = error03

    /**
     * This is a directory name only. TempFileCreator puts it under the storage root.
     */
    val tempDir: String = "temp"
}
