/*
 * Avatar callbacks; AvatarModel calls greet, dance, hide and show on each registered listener.
 */
package ants.move.core.models.avatar;

public interface AvatarListener {
	public void moveAvatar(float actualPosition[],float actualOrientation[]);
	public void greetAvatar();
	public void danceAvatar();

	public void showAvatar();
	public void hideAvatar();
        public void destroyAvatar();
}
