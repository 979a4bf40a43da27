/*
 * Holds one search hit: display name, user id (empty when the row cannot be opened) and fire count
 * as text.
 */
package app.live;

public class SearchResult {
	public String username;
	public String userId;
	public String fireCount;

	public SearchResult(String username, String userId, String fireCount){
		this.fireCount=fireCount;
		this.userId=userId;
		this.username=username;
	}
}
