/*
 * Holds fixed string labels as public constants. Most are readable screen titles, and the rest are
 * compact event identifiers, filter names and category labels. There is no logic, so every value
 * here is data that other code passes along, and changing one changes what that code sends or
 * compares.
 */
package nz.co.solrovik.skyconrad.utils;

/**
 * These fields are compile-time constants, so Java inlines their values into the calling classes.
 * Changing a value therefore requires recompiling those callers.
 */
public class GAUtils {
    /**
     * Screen labels are spaced title text, and most end in " Screen". An example is "Log In
     * Screen".
     */
    public static final String LoadingPromoScreenName = "Loading Promo Screen";
    public static final String LoginScreenName = "Log In Screen";
    /**
     * The registration screens share the prefix "Register: " followed by a step number or a topic.
     * Steps 1 to 4 map to "Register: Step 1 Screen" through "Register: Step 4 Screen".
     */
    public static final String RegisterStep1UserDetailScreenName = "Register: Step 1 Screen";
    public static final String RegisterStep2UserDetailsActivityScreenName = "Register: Step 2 Screen";
    public static final String RegisterStep3UserDetailsActivityScreenName = "Register: Step 3 Screen";
    public static final String RegisterStep4UserDetailsActivityScreenName = "Register: Step 4 Screen";
    public static final String RegisterSelectResellerScreenName = "Register: Select Reseller Screen";
    /**
     * Unlike its neighbours, this value has no " Screen" suffix, so matching on that suffix would
     * miss it.
     */
    public static final String RegisterSpecialPromoScreenName = "Register: Special Promotion";
    public static final String RegisterActiveCustomerCheckScreenName = "Register: Non Subscriber Question Screen";

    public static final String LiveTVScreenName = "Live TV Screen";
    public static final String EPGScreenName = "EPG Screen";
    public static final String SingleChannelScreenName = "Single Channel Screen";
    public static final String LiveSearchScreenName = "Live Search Screen";
    public static final String LivePlayerScreenName = "Live Player Screen";
    public static final String ConsumptionScreenName = "Consumption View Screen";
    public static final String MoviesScreenName = "Movies Screen";
    /**
     * These values differ in case from their field names, for example "TV SHOWS Screen" and "SPORT
     * Screen". String comparison is case-sensitive, so the exact text matters.
     */
    public static final String TVShowsScreenName = "TV SHOWS Screen";
    public static final String SportsScreenName = "SPORT Screen";
    public static final String BoxSetsScreenName = "BOXSETS Screen";
    public static final String VODHomeScreenName = "VOD Home Screen";

    /**
     * This is an action name, not a screen name, even though it sits among the VOD screen labels.
     */
    public static final String VODTapActionString = "Tap";
    public static final String VODPlayerScreenName = "VOD Player Screen";
    public static final String VODSearchScreenName = "VOD Search Screen";
    public static final String OnDemandDetailsScreenName = "On Demand Detail Screen";

    /**
     * Event identifiers are written in camel case with no spaces. "MostPopularMoviesItem" is one
     * example.
     */
    public static final String LiveChannelEvent = "Channel";
    public static final String MoviePlayEvent = "MoviePlay";
    public static final String TipsEvent = "Tips";
    public static final String ReminderEvent = "Reminder";
    public static final String MostPopularMoviesEvent = "MostPopularMoviesItem";
    public static final String MostPopularTVEvent = "MostPopularTVItem";
    public static final String MostPopularSportEvent = "MostPopularSportItem";
    public static final String MostPopularBoxSetEvent = "MostPopularBoxSetItem";
    public static final String FeaturedItemClickedEvent = "FeaturedItem";
    public static final String MoreFromMoviesEvent = "MoreFromMoviesItem";
    public static final String MoreFromTVShowsEvent = "MoreFromTVShowsItem";
    public static final String MoreFromSportsEvent = "MoreFromSportsItem";
    public static final String MoreFromBoxSetsEvent = "MoreFromBoxSetsItem";
    public static final String ColorChangeEvent = "ChangeColor";

    public static final String ParentalControlsScreenName = "Parental Controls Screen";
    public static final String DownloadSettingsScreenName = "DownloadSettings Screen";
    public static final String SettingScreenName = "Settings Screen";
    public static final String VideoQualityScreenName = "Video Quality Screen";
    public static final String DownloadableContentScreenName = "DownloadableContent Screen";
    public static final String EnterParentalPinScreenName = "PIN Entry Screen";
    public static final String ManageDevicesScreenName = "ManageDevices Screen";
    public static final String FeedbackScreenName = "Feedback Screen";
    /**
     * There are two separate FAQ labels, and they are distinct strings, so they never match each
     * other.
     */
    public static final String FrequentlyAskedQuestionsScreenName = "FrequentlyAskedQuestions Screen";
    public static final String FAQScreenName = "FAQ Screen";
    /**
     * This value contains "&", which stays literal in the Java string.
     */
    public static final String TermsAndConditionsScreenName = "Terms & Conditions Screen";
    public static final String MenuOpenedEvent = "OpenMenu";
    public static final String NavigationHomeEvent = "OpenHomeFromMenu";
    public static final String NavigationWatchTVEvent = "OpenWatchTVFromMenu";
    public static final String NavigationTVGuideEvent = "OpenTVGuideFromMenu";
    public static final String NavigationOnDemandEvent = "OpenOnDemandFromMenu";
    public static final String NavigationSettingsEvent = "OpenSettingsFromMenu";
    public static final String NavigationDownloadsEvent = "OpenDownloadsFromMenu";

    public static final String OnDemandSearchEvent = "OnDemandSearch";
    public static final String LiveTVRailEvent = "LiveTVRailPlay";
    /**
     * These two values keep an "Event" suffix inside the string ("KidsPlayEvent"), while most
     * siblings do not ("SportsPlay").
     */
    public static final String KidsPlayEvent = "KidsPlayEvent";
    public static final String KidsEpisodePlayEvent = "KidsEpisodePlayEvent";
    public static final String MovieEpisodePlayEvent = "MovieEpisodePlay";
    public static final String TVShowsPlayEvent = "TVShowsPlay";
    public static final String TVShowsEpisodePlayEvent = "TVShowsEpisodePlay";
    public static final String BoxSetsPlayEvent = "BoxSetsPlay";
    public static final String BoxSetsEpisodePlayEvent = "BoxSetsEpisodePlay";
    public static final String SportsPlayEvent = "SportsPlay";
    public static final String SportsEpisodePlayEvent = "SportsEpisodePlay";
    public static final String MoreFromKidsEvent = "MoreFromKidsEvent";
    public static final String SubscriptionErrorEvent = "SubscriptionError";
    /**
     * Filter names. The alphabetical filter is the literal "A-Z", with a hyphen.
     */
    public static final String AlphabetsFilterEvent = "A-Z";
    public static final String LatestFilterEvent = "Latest";
    public static final String LastChanceFilterEvent = "LastChance";
    /**
     * Category-style labels and a bare "Error" string, kept apart from the screen and event names.
     */
    public static final String ErrorGALabel = "Error Tracking";
    public static final String VODGALabel = "VOD Tracking";
    public static final String ErrorString = "Error";
}
