package androidx.navigation.common;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int action = 2130968582;
        public static int argType = 2130968650;
        public static int destination = 2130969008;
        public static int enterAnim = 2130969064;
        public static int exitAnim = 2130969075;
        public static int launchSingleTop = 2130969327;
        public static int mimeType = 2130969504;
        public static int nullable = 2130969575;
        public static int popEnterAnim = 2130969622;
        public static int popExitAnim = 2130969623;
        public static int popUpTo = 2130969624;
        public static int popUpToInclusive = 2130969625;
        public static int popUpToSaveState = 2130969626;
        public static int restoreState = 2130969663;
        public static int route = 2130969677;
        public static int startDestination = 2130969765;
        public static int uri = 2130970012;

        private attr() {
        }
    }

    public static final class styleable {
        public static int NavAction_android_id;
        public static int NavArgument_android_defaultValue;
        public static int NavArgument_android_name;
        public static int NavDeepLink_android_autoVerify;
        public static int NavGraphNavigator_startDestination;
        public static int Navigator_android_id;
        public static int Navigator_android_label;
        public static int Navigator_route;
        public static int[] NavAction = {16842960, 2130969008, 2130969064, 2130969075, 2130969327, 2130969622, 2130969623, 2130969624, 2130969625, 2130969626, 2130969663};
        public static int NavAction_destination = 1;
        public static int NavAction_enterAnim = 2;
        public static int NavAction_exitAnim = 3;
        public static int NavAction_launchSingleTop = 4;
        public static int NavAction_popEnterAnim = 5;
        public static int NavAction_popExitAnim = 6;
        public static int NavAction_popUpTo = 7;
        public static int NavAction_popUpToInclusive = 8;
        public static int NavAction_popUpToSaveState = 9;
        public static int NavAction_restoreState = 10;
        public static int[] NavArgument = {16842755, 16843245, 2130968650, 2130969575};
        public static int NavArgument_argType = 2;
        public static int NavArgument_nullable = 3;
        public static int[] NavDeepLink = {16844014, 2130968582, 2130969504, 2130970012};
        public static int NavDeepLink_action = 1;
        public static int NavDeepLink_mimeType = 2;
        public static int NavDeepLink_uri = 3;
        public static int[] NavGraphNavigator = {2130969765};
        public static int[] Navigator = {16842753, 16842960, 2130969677};

        private styleable() {
        }

        static {
            NavAction_android_id = 0;
            NavArgument_android_name = 0;
            NavArgument_android_defaultValue = 1;
            NavDeepLink_android_autoVerify = 0;
            NavGraphNavigator_startDestination = 0;
            Navigator_android_id = 1;
            Navigator_android_label = 0;
            Navigator_route = 2;
        }
    }
}
