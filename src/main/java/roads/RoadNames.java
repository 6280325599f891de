/*
 * Maps each label constant to its lowercase account name by exact string comparison; any other
 * label gives the empty result.
 */
package roads;

/**
 * The city labels on ImportantRoadActivity's pages and the account each one lists its roads under.
 * count counts the labels a screen has made so far, so the screen can tell the first one.
 */
public class RoadNames {
	public static final String firstPageFirstRoad = "台北市";
	public static final String firstPageSecondRoad = "新北市";
	public static final String firstPageThirdRoad = "台中市";
	public static final String firstPageFourthRoad = "高雄市";
	public static final String secondPageFirstRoad = "基隆市";

	/**
	 * Public and per instance; callers increment it themselves.
	 */
	public int count = 0;

	// The account the route names are fetched under, and the city of the ad page.
	public static String getRouteName(String label) {
		// equals is called on label, so a null label throws NullPointerException.
		if (label.equals(firstPageFirstRoad)) return "taipei";
		if (label.equals(firstPageSecondRoad)) return "newtaipei";
		if (label.equals(firstPageThirdRoad)) return "taichung";
		if (label.equals(firstPageFourthRoad)) return "kaohsiung";
		if (label.equals(secondPageFirstRoad)) return "keelung";
		return "";
	}
}
