package experience

/** Whether an experience (a game) is running. */
object ExperienceState {
    @Volatile
    private var inExperience = false

    @JvmStatic
    fun setInExperience(value: Boolean) {
        inExperience = value
    }

    @JvmStatic
    fun isInExperience(): Boolean = inExperience
}
