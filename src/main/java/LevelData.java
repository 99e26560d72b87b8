/*
 * One level, read from its resource with a DataInputStream. Format (big-endian): tileset byte;
 * start x, y bytes; lives short; start gold, bronze, silver, gold medal ints; depth goal byte;
 * surface goal boolean; monster slots byte; spawn delay, interval shorts; 19 tile-cost shorts;
 * 5 tool-count bytes; 8 random-event booleans; for shop items 0-4, 7, 8, 9 the shop's count, the
 * gift shop's count (bytes, -1 sold out) and the price (short); layer count byte, then per layer
 * its type byte and:
 * 0/1 width, height bytes and one tile-type byte per cell (-1 none); 3 cell count, x,y pairs,
 * rate, max count, min depth, max depth bytes, speed short, strength byte; 6 count, then per
 * source its type and x,y (type 0: x,y,w,h); 7 count, x,y per target; 8 count, then per point
 * x, y, type bytes, message id short, key mask and auto-hide bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData
{
	int tileset;
	Layer[] layers;
	byte[] startPosition;
	int lives;
	int startGold;
	int medalBronze, medalSilver, medalGold;
	int gemCount;
	boolean surfaceGoal;
	int enemyConfig;
	int spawnDelay, spawnInterval;
	int tileCost0, tileCost1, tileCost2, tileCost3, tileCost4, tileCost5, tileCost6, tileCost7, tileCost8, tileCost9,
			tileCost10, tileCost11, tileCost12, tileCost13, tileCost14, tileCost15, tileCost16, tileCost17, tileCost18;
	int toolCount0, toolCount1, toolCount2, toolCount3, toolCount4;
	boolean eventMonsters, eventCollapse, eventReveal, eventGoldBonus, eventSale, eventExtraLife, eventPriceHike, eventShield;
	int playerItems0, playerItems1, playerItems2, playerItems3, playerItems4, playerItems7, playerItems8, playerItems9,
			rivalItems0, rivalItems1, rivalItems2, rivalItems3, rivalItems4, rivalItems7, rivalItems8, rivalItems9,
			itemPrice0, itemPrice1, itemPrice2, itemPrice3, itemPrice4, itemPrice7, itemPrice8, itemPrice9;

	public LevelData( int resId, LoadListener listener, ResourceLoader tileSet )
	{
		byte[] block = Display2.loadBlock( resId );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( block ) );
		try {
			tileset = in.readByte();
			startPosition = new byte[] { in.readByte(), in.readByte() };
			lives = in.readShort();
			startGold = in.readInt();
			medalBronze = in.readInt();
			medalSilver = in.readInt();
			medalGold = in.readInt();
			gemCount = in.readByte();
			surfaceGoal = in.readBoolean();
			enemyConfig = in.readByte();
			spawnDelay = in.readShort();
			spawnInterval = in.readShort();
			int[] c = new int[19];
			for( int i = 0; i < c.length; i++ ) {
				c[i] = in.readShort();
			}
			tileCost0 = c[0]; tileCost1 = c[1]; tileCost2 = c[2]; tileCost3 = c[3]; tileCost4 = c[4];
			tileCost5 = c[5]; tileCost6 = c[6]; tileCost7 = c[7]; tileCost8 = c[8]; tileCost9 = c[9];
			tileCost10 = c[10]; tileCost11 = c[11]; tileCost12 = c[12]; tileCost13 = c[13]; tileCost14 = c[14];
			tileCost15 = c[15]; tileCost16 = c[16]; tileCost17 = c[17]; tileCost18 = c[18];
			toolCount0 = in.readByte();
			toolCount1 = in.readByte();
			toolCount2 = in.readByte();
			toolCount3 = in.readByte();
			toolCount4 = in.readByte();
			eventMonsters = in.readBoolean();
			eventCollapse = in.readBoolean();
			eventReveal = in.readBoolean();
			eventGoldBonus = in.readBoolean();
			eventSale = in.readBoolean();
			eventExtraLife = in.readBoolean();
			eventPriceHike = in.readBoolean();
			eventShield = in.readBoolean();
			playerItems0 = in.readByte(); rivalItems0 = in.readByte(); itemPrice0 = in.readShort();
			playerItems1 = in.readByte(); rivalItems1 = in.readByte(); itemPrice1 = in.readShort();
			playerItems2 = in.readByte(); rivalItems2 = in.readByte(); itemPrice2 = in.readShort();
			playerItems3 = in.readByte(); rivalItems3 = in.readByte(); itemPrice3 = in.readShort();
			playerItems4 = in.readByte(); rivalItems4 = in.readByte(); itemPrice4 = in.readShort();
			playerItems7 = in.readByte(); rivalItems7 = in.readByte(); itemPrice7 = in.readShort();
			playerItems8 = in.readByte(); rivalItems8 = in.readByte(); itemPrice8 = in.readShort();
			playerItems9 = in.readByte(); rivalItems9 = in.readByte(); itemPrice9 = in.readShort();
			layers = new Layer[in.readByte()];
			for( int n = 0; n < layers.length; n++ ) {
				Layer layer = layers[n] = new Layer();
				layer.type = in.readByte();
				switch( layer.type ) {
				case 0:
				case 1: {
					MapLayer map = layer.type == 0 ? new ObjectLayer() : new MapLayer();
					map.width = in.readByte();
					map.height = in.readByte();
					map.tiles = readTiles( in, map.width * map.height, tileSet );
					layer.data = map;
					break;
				}
				case 3: {
					SpawnLayer spawn = new SpawnLayer();
					int count = in.readByte();
					if( count > 0 ) {
						spawn.cells = new byte[count * 2];
						in.readFully( spawn.cells );
					}
					spawn.rate = in.readByte();
					spawn.maxCount = in.readByte();
					spawn.minDepth = in.readByte();
					spawn.maxDepth = in.readByte();
					spawn.speed = in.readShort();
					spawn.strength = in.readByte();
					layer.data = spawn;
					break;
				}
				case 6: {
					ActorLayer sources = new ActorLayer();
					sources.actors = new Actor[in.readByte()];
					for( int i = 0; i < sources.actors.length; i++ ) {
						Actor actor = sources.actors[i] = new Actor();
						actor.type = in.readByte();
						byte[] data = new byte[actor.type == 0 ? 4 : 2];
						in.readFully( data );
						if( actor.type == 0 ) {
							FogRectData rect = new FogRectData();
							rect.data = data;
							actor.payload = rect;
						} else if( actor.type == 1 ) {
							VentData glitter = new VentData();
							glitter.data = data;
							actor.payload = glitter;
						} else {
							BurstData glitter = new BurstData();
							glitter.data = data;
							actor.payload = glitter;
						}
					}
					layer.data = sources;
					break;
				}
				case 7: {
					TargetLayer targets = new TargetLayer();
					targets.targets = new Target[in.readByte()];
					byte[] data = new byte[targets.targets.length * 2];
					in.readFully( data );
					int[] cursor = { 0 };
					for( int i = 0; i < targets.targets.length; i++ ) {
						targets.targets[i] = new Target( new PairReader( data, cursor ) );
					}
					layer.data = targets;
					break;
				}
				case 8: {
					PathLayer path = new PathLayer();
					path.points = new PathPoint[in.readByte()];
					for( int i = 0; i < path.points.length; i++ ) {
						PathPointInfo info = new PathPointInfo();
						info.position = new byte[] { in.readByte(), in.readByte() };
						info.type = in.readByte();
						info.messageId = in.readShort();
						info.keyMask = in.readByte();
						info.autoHide = in.readByte();
						path.points[i] = new PathPoint();
						path.points[i].info = info;
					}
					layer.data = path;
					break;
				}
				default:
					break;
				}
			}
		} catch( IOException e ) {
			layers = new Layer[0];
		}
	}

	/**
	 * One type byte per cell, -1 for no tile; each type is the tile set's tile of that type,
	 * searched from the end as TileMap.placeTile does.
	 */
	private static Tile[] readTiles( DataInputStream in, int count, ResourceLoader tileSet ) throws IOException
	{
		Tile[] tiles = new Tile[count];
		for( int i = 0; i < count; i++ ) {
			int type = in.readByte();
			for( int g = tileSet.groups.length - 1; type != -1 && tiles[i] == null && g >= 0; g-- ) {
				for( int n = tileSet.groups[g].tiles.length - 1; n >= 0; n-- ) {
					if( tileSet.groups[g].tiles[n] != null && tileSet.groups[g].tiles[n].type == type ) {
						tiles[i] = tileSet.groups[g].tiles[n];
						break;
					}
				}
			}
		}
		return tiles;
	}
}
