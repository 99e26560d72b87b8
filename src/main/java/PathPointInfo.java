/*
 * A checkpoint: position {x,y}, type, message text id, index of the allowed-keys mask, and
 * autoHide (0 keeps the message up).
 */
public final class PathPointInfo
{
	byte[] position;
	int type;
	int messageId;
	int keyMask;
	int autoHide;
}
