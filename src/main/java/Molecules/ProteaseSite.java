package Molecules;

/**
 * A cleavage site of a protease. The user site marks the cut with '?', e.g. "K?" cuts after K.
 *
 */
public class ProteaseSite {

	private String userSite;
	private String site;
	private int cutAt;
	private int missed;
	private String blocked;
	private boolean forbidden;
	/**
	 * Starts at 0 and is cleared only by clearSiteCount.
	 */
	private int siteCount = 0;

	public ProteaseSite(String userSite, int missed, String blocked, boolean forbidden) {
		this.userSite = userSite;
		this.site = userSite.replace("?", "");
		// The index of '?' is also the cut position in the motif. "K?" gives site "K" and cutAt 1,
		// "?D" gives cutAt 0, and with no '?' it is -1.
		this.cutAt = userSite.indexOf('?');
		this.missed = missed;
		this.blocked = blocked;
		this.forbidden = forbidden;
	}

	public String getUserSite() {
		return userSite;
	}

	/**
	 * @return the motif without '?'
	 */
	public String getSite() {
		return site;
	}

	/**
	 * @return index of the cut within the motif
	 */
	public int getCutAt() {
		return cutAt;
	}

	public String getBlocked() {
		return blocked;
	}

	public boolean getForbidden() {
		return forbidden;
	}

	public int getMissed() {
		return missed;
	}

	public void clearSiteCount() {
		siteCount = 0;
	}

	public void addSiteCount() {
		siteCount++;
	}

	public int getSiteCount() {
		return siteCount;
	}
}
