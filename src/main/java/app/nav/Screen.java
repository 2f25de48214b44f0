package app.nav;

/**
 * The screens MainActivity.navigateTo opens. The ordinal is the screen number of a deep link
 * (myapp://splitcheck.example/4 opens UPGRADE_TO_PRO) and the identifier of its drawer item.
 */
public enum Screen {
    /**
     * Reordering or inserting entries changes the deep link numbers and the drawer ids.
     */
    HISTORY, CHECK, RESULT, USERS_IN_GROUP, UPGRADE_TO_PRO, ADD_USERS, GROUPS, LANGUAGES, SETTINGS, ABOUT
}
