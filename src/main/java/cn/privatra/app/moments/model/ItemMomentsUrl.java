/*
 * Serializable holder for a moment's attached article link, filled by the ItemMoments parsers.
 */
package cn.privatra.app.moments.model;

import java.io.Serializable;

public class ItemMomentsUrl implements Serializable {
	
	private static final long serialVersionUID = -6471928768162312114L;

	public String cover;
	public String title;
	public String url;
	
}
