/*
 * Plain holder for one challenge clip: its thumbnail path, stream id, author, titles, a type code
 * and a fire count that the double-tap listener increments in place.
 */
package app.live;

public class ChallengeItem {
	public String thumbnail;
	public int fireCount;
	public String streamId;
	public String username;
	public String title;
	public int type;
	public String liveTitle;

	/**
	 * The parameter order differs from the field order: type comes before fireCount, and liveTitle
	 * comes last.
	 */
	public ChallengeItem(String thumbnail, String streamId, String username, String title, int type, int fireCount, String liveTitle){
		this.thumbnail=thumbnail;
		this.fireCount=fireCount;
		this.title = title;
		this.streamId=streamId;
		this.username=username;
		this.type = type;
		this.liveTitle=liveTitle;
	}
}
