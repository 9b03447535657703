/*
 * Runs the collision physics of a pinball table and keeps every piece of table, object and ball
 * state in static fields and flat arrays. Table edges are sorted into a coarse grid once. After
 * that, each ball step is a motion segment: it is checked against the edges in the grid cells it
 * covers and against the bounds of offset objects, and the hits are kept sorted by distance. The
 * nearest hit that matters reflects the ball, adds any kick, and moves the ball up to the edge.
 * initTable loads and allocates everything; resetTable and newGame then put the table and the game
 * back to their start.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A MIDP GameCanvas. All the state shown is static, so every method reads and writes the same
 * single table.
 */
public final class PinballCanvas extends GameCanvas implements Runnable, CommandListener
{
	public static short[][]	shortTable;

	public static int	frameCount = 0;

	public static int	tickCount = 0;

	/**
	 * Font constants from MIDP: proportional face, bold style, medium size.
	 */
	public static Font	boldFont = Font.getFont(64, 1, 0);

	/**
	 * System face, plain style, small size.
	 */
	public static Font	smallFont = Font.getFont(0, 0, 8);

	public static int	gameMode;

	public static int	screenWidth = 132;

	public static int	screenHeight = 176;

	public static int	scrollOffset;

	public static int	selectedItem;

	public static int[]	clipRect = new int[4];

	public static int[]	intTable;

	public static String[]	texts = new String[142];

	public static int[]	valueSlots = new int[20];

	public static ByteArrayInputStream	byteStream;

	public static DataInputStream	dataStream;

	public static boolean	soundOn;

	public static boolean	vibrationOn;

	public static int[]	keyStates = new int[8];

	public static String	statusText;

	public static int	menuState;

	public static int	offsetX;

	public static int	offsetY;

	public static int	levelNumber;

	public static int	noGravityTimer;

	public static short[]	loadBuffer;

	public static String[]	menuItems = new String[20];

	public static int	bonusValue;

	public static int	lastTarget;

	public static int	launchX;

	public static int	launchY;

	public static int	respawnX;

	public static int	respawnY;

	/**
	 * One entry per grid cell, in row-major order at row * gridColumns + col. Each entry holds the
	 * edges that cross that cell, packed as obj << 8 | edge, or is null when no edge crosses it.
	 */
	public static short[][]	gridCells;

	public static int	gridColumns;

	public static int	gridRows;

	/**
	 * x,y pairs. Vertex v sits at [v << 1] and [(v << 1) + 1], and every use shifts it left by 4
	 * into world units, so a stored 100 becomes 1600.
	 */
	public static short[]	vertices;

	// Each edge takes five shorts: start vertex, end vertex, normal x, normal y and flags.
	public static short[]	edges;

	/**
	 * The first objectCount entries give each object's start offset in edges. The next objectCount
	 * entries give its edge count.
	 */
	public static int[]	edgeIndex;

	public static int	objectCount;

	/**
	 * An edge counts for a ball only when its object's value here equals the ball's slot 4 in
	 * balls.
	 */
	public static short[]	objectLayers;

	public static boolean[]	objectEnabled;

	/**
	 * Four ints per object: min x, min y, max x, max y. objectOffsets is added to them before they
	 * are compared.
	 */
	public static int[]	objectBounds;

	/**
	 * An x,y pair per object, added to every one of its vertices. A nonzero pair makes
	 * findCollision test the object by its bounds instead of through the grid.
	 */
	public static int[]	objectOffsets;

	public static int[]	objectStates;

	public static int	movingCount;

	public static int[]	hitScratch;

	/**
	 * One byte per static edge, set by resetTable from bit 0 of that edge's flags.
	 */
	public static byte[]	edgeActive;

	public static byte[]	bankFlags;

	public static byte[]	bankStates;

	public static byte[]	resourceIds;

	public static short[]	staticEdges;

	public static int	nudgeDirection;

	public static int	nudgeTimer;

	public static int	tiltLevel;

	public static boolean	tilted;

	public static int	ballCount;

	/**
	 * Six ints per ball: x, y, vx, vy, then at [4] the layer that is compared with objectLayers.
	 */
	public static int[]	balls;

	/**
	 * -1 means the path is free, -2 means canCollide refused the first hit, and any other value is
	 * the squared distance of the blocking hit.
	 */
	public static int	collisionResult;

	public static int	hitEdge;

	public static int	hitObject;

	public static int[]	intersection;

	/**
	 * Triples of squared distance, object and edge, sorted by distance. initTable gives it room
	 * for 32 triples.
	 */
	public static int[]	hits;

	public static int	hitCount;

	public static int[]	ballTypes;

	/**
	 * Bit 0 is set for an active ball and bit 1 for a flagged one, both by setBall.
	 */
	public static byte[]	ballFlags;

	public static int[]	ballGroups;

	public static int	bonusCountdown;

	public static int[]	counters;

	public static int	currentTable;

	public static boolean	ballLost;

	public static boolean	extraBall;

	public static boolean	stopRequested;

	public static int	elapsed;

	public static int	launchPower;

	public static int	timeLimit;

	public static byte[]	saveData;

	public static int[]	bonusSlots;

	/**
	 * A ring of eight keys that matchesKeyHistory reads starting at keyHistoryPos.
	 */
	public static int[]	keyHistory;

	public static int	keyHistoryPos;

	public static int	pendingEvent;

	public static boolean	demoMode;

	// Sorts every edge into the grid cells that it crosses.
	public static final void buildCollisionGrid()

	{
		// Each cell is 8192 units square, so the 9 x 17 grid covers 73728 by 139264 units.
		gridColumns = 9;
		gridRows = 17;
		gridCells = new short[gridRows * gridColumns][];
		Vector[] vectors = new Vector[gridRows * gridColumns];

		for(int obj = 0; obj < objectCount; obj++)
		{
			for(int edge = 0; edge < edgeIndex[objectCount + obj]; edge++)
			{
				// Edge endpoints in world units, with the object's current offset included.
				int x1 = (vertices[edges[edgeIndex[obj] + edge * 5] << 1] << 4) + objectOffsets[obj * 2];
				int y1 = (vertices[(edges[edgeIndex[obj] + edge * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
				int x2 = (vertices[edges[edgeIndex[obj] + edge * 5 + 1] << 1] << 4) + objectOffsets[obj * 2];
				int y2 = (vertices[(edges[edgeIndex[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
				// Endpoints outside the grid are clamped into the border cells. For example, x1 =
				// 20000 gives column 2, and a negative x gives column 0.
				int colA = min(gridColumns - 1, max(0, x1 / 8192));
				int colB = min(gridColumns - 1, max(0, x2 / 8192));
				int rowA = min(gridRows - 1, max(0, y1 / 8192));
				int rowB = min(gridRows - 1, max(0, y2 / 8192));

				if (colB < colA) { int tmp = colA; colA = colB; colB = tmp; }

				if (rowB < rowA) { int tmp = rowA; rowA = rowB; rowB = tmp; }

				// The cells in the endpoints' bounding box are only candidates. segmentHitsRect
				// keeps the ones the segment really crosses.
				for(int row = rowA; row <= rowB; row++)
				{
					for(int col = colA; col <= colB; col++)
					{
						if (segmentHitsRect(
							(vertices[edges[edgeIndex[obj] + edge * 5] << 1] << 4) + objectOffsets[obj * 2],
							(vertices[(edges[edgeIndex[obj] + edge * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1],
							(vertices[edges[edgeIndex[obj] + edge * 5 + 1] << 1] << 4) + objectOffsets[obj * 2],
							(vertices[(edges[edgeIndex[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1],
							col * 8192, row * 8192, (col + 1) * 8192, (row + 1) * 8192))
						{
							if (vectors[row * gridColumns + col] == null)
							{
								vectors[row * gridColumns + col] = new Vector(2, 2);
							}

							// The packing keeps only the low 8 bits of edge, so an object has room
							// for 256 edges. For example, object 3 edge 5 is stored as 773.
							vectors[row * gridColumns + col].addElement(new Short((short)(obj << 8 | edge)));
						}
					}
				}
			}
		}

		// Walking rows and then columns with a running counter visits the cells in the same
		// row-major order as row * gridColumns + col.
		int cell = 0;

		for(int row = 0; row < gridRows; row++)
		{
			for(int col = 0; col < gridColumns; col++)
			{
				if (vectors[cell] != null)
				{
					gridCells[cell] = new short[vectors[cell].size()];

					for(int k = 0; k < gridCells[cell].length; k++)
					{
						gridCells[cell][k] = (Short)vectors[cell].elementAt(k);
					}
				}
				else
				{
					gridCells[cell] = null;
				}
				cell++;
			}
		}
	}

	public static final void nudge(int direction)
	{
		int strength;
		// The multiply by 256 and the shift by 8 cancel, so push equals strength: 768 plus
		// nextRandom() shifted right by 22.
		int push = (strength = 768 + (nextRandom() >> 22)) * 256 >> 8;

		// Push the balls whose type is negative in the nudge direction.
		for(int ball = 0; ball < ballCount; ball++)
		{
			if (ballTypes[ball] < 0)
			{
				// Directions 0 and 1 change vx down and up; 2 and 3 change vy up and down.
				if (direction == 0)
				{
					balls[ball * 6 + 2] -= push;
				}
				else if (direction == 1)
				{
					balls[ball * 6 + 2] += push;
				}
				else if (direction == 2)
				{
					balls[ball * 6 + 3] += push;
				}
				else if (direction == 3)
				{
					balls[ball * 6 + 3] -= push;
				}
			}
		}

		nudgeDirection = direction;
		nudgeTimer = 16;

		// Each nudge adds 40, and -1 means no build-up. From rest, the first nudge gives 40, the
		// second gives 80 and shows the warning in texts[132], and the third gives 120 and tilts
		// the table.
		if (tiltLevel < 0)
		{
			tiltLevel = 40;
		}
		else
		{
			tiltLevel += 40;
		}

		// While tilted, the level is capped at 80 and no message is shown.
		if (tilted)
		{
			if (tiltLevel > 80)
			{
				tiltLevel = 80;
			}
			return;
		}

		if (tiltLevel > 80)
		{
			onTilt();
			showMessage(texts[131], 0);
			// After a tilt the level returns to -1, so the next nudge starts from 40.
			tiltLevel = -1;
			tilted = true;
			return;
		}

		if (tiltLevel > 60)
		{
			showMessage(texts[132], 0);
		}
	}

	public static final boolean segmentHitsRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom)

	{
		// The rectangle is half-open, [left,right) by [top,bottom). If both endpoints lie beyond
		// the same side, the segment cannot touch it.
		if ((x1 < left && x2 < left) || (x1 >= right && x2 >= right) || (y1 < top && y2 < top) || (y1 >= bottom && y2 >= bottom))
		{
			return false;
		}

		// If either endpoint lies inside, the segment hits. Otherwise it can only hit by crossing
		// one of the four sides, which the checks below test.
		if ((x1 >= left && x1 < right && y1 >= top && y1 < bottom) || (x2 >= left && x2 < right && y2 >= top && y2 < bottom))
		{
			return true;
		}
		int hx;

		if ((hx = crossXAtY(top, x1, y1, x2, y2)) != -16000000 && hx >= left && hx < right)
		{
			return true;
		}
		int hx2;

		if ((hx2 = crossXAtY(bottom, x1, y1, x2, y2)) != -16000000 && hx2 >= left && hx2 < right)
		{
			return true;
		}
		int hy2;

		if ((hy2 = crossYAtX(left, x1, y1, x2, y2)) != -16000000 && hy2 >= top && hy2 < bottom)
		{
			return true;
		}

		if ((hy2 = crossYAtX(right, x1, y1, x2, y2)) != -16000000 && hy2 >= top && hy2 <= bottom)
		{
			return true;
		}

		return false;
	}

	// Returns the x where the segment crosses the line at y, or -16000000 if it does not.
	public static final int crossXAtY(int y, int x1, int y1, int x2, int y2)

	{
		// A crossing needs one endpoint below y and the other at or above it. That also makes y2 -
		// y1 nonzero before the division.
		if ((y1 < y && y2 < y) || (y1 >= y && y2 >= y))
		{
			return -16000000;
		}
		// The division truncates. For example, y = 10 on (0,0)-(20,20) gives 0 + 10 * 20 / 20 =
		// 10.
		return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
	}

	// Returns the y where the segment crosses the line at x, or -16000000 if it does not.
	public static final int crossYAtX(int x, int x1, int y1, int x2, int y2)
	{
		// This is the same half-open rule as crossXAtY, so x2 - x1 cannot be zero here.
		if ((x1 < x && x2 < x) || (x1 >= x && x2 >= x))
		{
			return -16000000;
		}
		return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
	}

	public static final void findCollision(int ball, int x1, int y1, int x2, int y2)

	{
		hitCount = 0;
		int spareX1 = 0;
		int spareY1 = 0;
		int spareX2 = 0;
		int spareY2 = 0;
		// Candidate cells come from the bounding box of the motion segment, clamped the same way
		// as in buildCollisionGrid.
		int colA = min(gridColumns - 1, max(0, x1 / 8192));
		int colB = min(gridColumns - 1, max(0, x2 / 8192));
		int rowA = min(gridRows - 1, max(0, y1 / 8192));
		int rowB = min(gridRows - 1, max(0, y2 / 8192));

		if (colB < colA) { int tmp = colA; colA = colB; colB = tmp; }

		if (rowB < rowA) { int tmp = rowA; rowA = rowB; rowB = tmp; }

		for(int row = rowA; row <= rowB; row++)
		{
			for(int col = colA; col <= colB; col++)
			{
				int cell = row * gridColumns + col;

				if (gridCells[cell] != null)
				{
					for(int i = 0; i < gridCells[cell].length; i++)
					{
						int obj = gridCells[cell][i] >> 8;
						int edge = gridCells[cell][i] & 0xff;

						// Only objects with zero offset are looked up through the grid, and only
						// their edges with bit 0 set in the flags, the fifth short. An edge listed
						// in several covered cells is added once for each such cell, and the
						// copies end up next to each other in the sorted list.
						if (objectOffsets[obj * 2] == 0 && objectOffsets[obj * 2 + 1] == 0 && objectEnabled[obj]
							&& (edges[edgeIndex[obj] + edge * 5 + 4] & 1) == 1)
						{
							addEdgeHit(x1, y1, x2, y2, obj, edge);
						}
					}
				}
			}
		}

		// Objects with an offset are tested by their bounds instead of the grid.
		for(int obj = 0; obj < objectCount; obj++)
		{
			int bound = obj * 4;
			int offset = obj * 2;

			// The motion segment's bounding box must overlap the object's bounds after the offset
			// is added.
			if ((objectOffsets[offset] != 0 || objectOffsets[offset + 1] != 0) && objectEnabled[obj]
				&& (x1 >= objectBounds[bound] + objectOffsets[offset] || x2 >= objectBounds[bound] + objectOffsets[offset])
				&& (x1 <= objectBounds[bound + 2] + objectOffsets[offset] || x2 <= objectBounds[bound + 2] + objectOffsets[offset])
				&& (y1 >= objectBounds[bound + 1] + objectOffsets[offset + 1] || y2 >= objectBounds[bound + 1] + objectOffsets[offset + 1])
				&& (y1 <= objectBounds[bound + 3] + objectOffsets[offset + 1] || y2 <= objectBounds[bound + 3] + objectOffsets[offset + 1]))
			{
				for(int edge = 0; edge < edgeIndex[objectCount + obj]; edge++)
				{
					if ((edges[edgeIndex[obj] + edge * 5 + 4] & 1) == 1)
					{
						addEdgeHit(x1, y1, x2, y2, obj, edge);
					}
				}
			}
		}

		// Hits are visited nearest first, and only those on the ball's layer count. The first
		// counted hit either vetoes the move through canCollide, with the flags' high byte passed
		// in, or blocks it if its flag bits 0xc0 are set. Any other counted hit is passed over.
		for(int i = 0; i < hitCount; i++)
		{
			if (objectLayers[hits[i * 3 + 1]] == balls[ball * 6 + 4])
			{
				if (!canCollide(ball, hits[i * 3 + 1], edges[edgeIndex[hits[i * 3 + 1]] + hits[i * 3 + 2] * 5 + 4] >> 8))
				{
					collisionResult = -2;
					return;
				}

				if ((edges[edgeIndex[hits[i * 3 + 1]] + hits[i * 3 + 2] * 5 + 4] & 0xc0) != 0)
				{
					collisionResult = hits[i * 3];
					hitObject = hits[i * 3 + 1];
					hitEdge = hits[i * 3 + 2];
					return;
				}
			}
		}
		collisionResult = -1;
	}

	// Adds the edge to the hit list, kept sorted by distance from the segment start.
	public static final void addEdgeHit(int x1, int y1, int x2, int y2, int obj, int edge)

	{
		int ex1 = (vertices[edges[edgeIndex[obj] + edge * 5] << 1] << 4) + objectOffsets[obj * 2];
		int ey1 = (vertices[(edges[edgeIndex[obj] + edge * 5] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];
		int ex2 = (vertices[edges[edgeIndex[obj] + edge * 5 + 1] << 1] << 4) + objectOffsets[obj * 2];
		int ey2 = (vertices[(edges[edgeIndex[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectOffsets[obj * 2 + 1];

		if (segmentsIntersect(x1, y1, x2, y2, ex1, ey1, ex2, ey2) && computeIntersection(intersection, x1, y1, x2, y2, ex1, ey1, ex2, ey2))
		{
			// This is the squared distance from the segment start to the intersection point,
			// shifted right by 8.
			int distance = (intersection[0] - x1) * (intersection[0] - x1) + (intersection[1] - y1) * (intersection[1] - y1) >> 8;
			int inserted = 0;

			for(int i = 0; i < hitCount; i++)
			{
				// Strict > places a new hit after earlier hits at the same distance. For example,
				// with distances 5 and 20 stored, 12 shifts 20 to slot 2 and lands in slot 1.
				if (hits[i * 3] > distance)
				{
					for(int j = hitCount; j > i; j--)
					{
						hits[j * 3] = hits[(j - 1) * 3];
						hits[j * 3 + 1] = hits[(j - 1) * 3 + 1];
						hits[j * 3 + 2] = hits[(j - 1) * 3 + 2];
					}
					hits[i * 3] = distance;
					hits[i * 3 + 1] = obj;
					hits[i * 3 + 2] = edge;
					inserted = 1;
					break;
				}
			}

			if (inserted == 0)
			{
				hits[hitCount * 3] = distance;
				hits[hitCount * 3 + 1] = obj;
				hits[hitCount * 3 + 2] = edge;
			}
			hitCount++;
			return;
		}
	}

	// Moves the ball one step, bouncing it off the edges it meets.
	public static final boolean moveBall(int ball, int dt)

	{
		int unusedCount = 0;
		int length;
		int travelled;

		// remaining is the part of the step still to travel, in 256ths. Each pass takes off at
		// least 1, so the loop always ends within 256 passes.
		for(int remaining = 256; remaining > 0; remaining -= (travelled << 8) / length + 1)
		{
			// For example, dt = 16, vx = 1024 and remaining = 256 give dx = 256, and the same dt
			// gives a gravity gain of 70 on vy. noGravityTimer above zero turns gravity off.
			int dx = dt * balls[ball * 6 + 2] * remaining >> 14;
			int dy = dt * balls[ball * 6 + 3] * remaining >> 14;
			int gravity = dt * (noGravityTimer > 0 ? 0 : 280) * remaining >> 14;

			if ((length = sqrt(dx * dx + dy * dy >> 8)) == 0)
			{
				balls[ball * 6 + 3] += gravity;
				return true;
			}

			findCollision(ball, balls[ball * 6], balls[ball * 6 + 1], balls[ball * 6] + dx, balls[ball * 6 + 1] + dy);

			// -1 moves the ball the full rest of the step. -2 leaves the ball where it is and
			// returns false.
			if (collisionResult < 0)
			{
				if (collisionResult == -1)
				{
					balls[ball * 6] += dx;
					balls[ball * 6 + 1] += dy;
					balls[ball * 6 + 3] += gravity;
					return true;
				}
				return false;
			}

			short nx = edges[edgeIndex[hitObject] + hitEdge * 5 + 2];
			short ny = edges[edgeIndex[hitObject] + hitEdge * 5 + 3];
			int dot;

			// A positive dot means the ball is already leaving the edge, so only gravity is
			// applied and the position stays.
			if ((dot = nx * balls[ball * 6 + 2] + ny * balls[ball * 6 + 3] >> 6) > 0)
			{
				balls[ball * 6 + 3] += gravity;
				return true;
			}

			// Four shifts take out 28 bits, so with a normal of length 16384 this is the velocity
			// along the normal. Taking away 320/256 of it turns an approach speed of -1000 into
			// 250 away from the edge.
			int bounceX = (dot >> 6) * (nx >> 6) >> 10;
			int bounceY = (dot >> 6) * (ny >> 6) >> 10;
			balls[ball * 6 + 2] -= 320 * bounceX >> 8;
			balls[ball * 6 + 3] -= 320 * bounceY >> 8;

			// Kicking edges add speed along their normal.
			if (!tilted && (edges[edgeIndex[hitObject] + hitEdge * 5 + 4] & 0x80) != 0)
			{
				int kickBase;
				// The kick grows with flag bits 1 to 6. For example, flags 0x90 give 150 * 16 >> 2
				// = 600, plus a random part. No kick is given while tilted.
				int kick = (kickBase = 150 * (edges[edgeIndex[hitObject] + hitEdge * 5 + 4] & 0x7e) >> 2) + (nextRandom() >> 23);
				balls[ball * 6 + 2] += kick * nx >> 14;
				balls[ball * 6 + 3] += kick * ny >> 14;
			}

			int stepX = (dx << 8) / length;
			int stepY = (dy << 8) / length;
			int posX = balls[ball * 6];
			int posY = balls[ball * 6 + 1];
			int ex1 = (vertices[edges[edgeIndex[hitObject] + hitEdge * 5] << 1] << 4) + objectOffsets[hitObject * 2];
			int ey1 = (vertices[(edges[edgeIndex[hitObject] + hitEdge * 5] << 1) + 1] << 4) + objectOffsets[hitObject * 2 + 1];
			int ex2 = (vertices[edges[edgeIndex[hitObject] + hitEdge * 5 + 1] << 1] << 4) + objectOffsets[hitObject * 2];
			int ey2 = (vertices[(edges[edgeIndex[hitObject] + hitEdge * 5 + 1] << 1) + 1] << 4) + objectOffsets[hitObject * 2 + 1];
			travelled = 0;

			// Walk up to the edge and stop two steps short of it.
			if (nx * stepX + ny * stepY <= 0)
			{
				do
				{
					posX += stepX;
					posY += stepY;
					travelled += 256;
				}
				while(side(ex1, ey1, ex2, ey2, posX, posY) >= 0);

				posX -= stepX << 1;
				posY -= stepY << 1;
			}

			balls[ball * 6] = posX;
			balls[ball * 6 + 1] = posY;
		}
		return true;
	}

	public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)

	{
		int dxA = x2 - x1;
		int dxB = x4 - x3;

		// The x extents are tested for each sign of dxA and dxB so that the endpoints need no
		// sorting.
		if (dxA >= 0)
		{
			if (dxB >= 0)
			{
				if (x4 < x1 || x3 > x2)
				{
					return false;
				}
			}
			else if (x3 < x1 || x4 > x2)
			{
				return false;
			}
		}
		else if (dxB >= 0)
		{
			if (x4 < x2 || x3 > x1)
			{
				return false;
			}
		}
		else if (x3 < x2 || x4 > x1)
		{
			return false;
		}

		int dyA = y2 - y1;
		int dyB = y4 - y3;

		if (dyA >= 0)
		{
			if (dyB >= 0)
			{
				if (y4 < y1 || y3 > y2)
				{
					return false;
				}
			}
			else if (y3 < y1 || y4 > y2)
			{
				return false;
			}
		}
		else if (dyB >= 0)
		{
			if (y4 < y2 || y3 > y1)
			{
				return false;
			}
		}
		else if (y3 < y2 || y4 > y1)
		{
			return false;
		}

		int spareX = 0;
		int spareY = 0;
		boolean crosses = false;

		// The start must be strictly on the positive side of the edge and the end on or past it,
		// while the edge's endpoints straddle the motion. This makes edges one-sided: a segment
		// that crosses from the negative side never counts.
		if (side(x3, y3, x4, y4, x1, y1) > 0 && side(x3, y3, x4, y4, x2, y2) <= 0 && side(x1, y1, x2, y2, x4, y4) >= 0
			&& side(x1, y1, x2, y2, x3, y3) <= 0)
		{
			crosses = true;
		}
		return crosses;
	}

	// Sign tells on which side of the line through the first two points the third point lies.
	public static final int side(int x1, int y1, int x2, int y2, int px, int py)

	{
		// The sign is that of a cross product. For example, the line (0,0)-(10,0) with the point
		// (5,5) gives 5*5 - (-5)*5 = 50.
		return (px - x1) * (py - y2) - (px - x2) * (py - y1);
	}

	public static final void setBall(int entity, int x, int y, int vx, int vy, int type, boolean active)

	{
		// group defaults to -1 and flagged to false.
		setBall(entity, x, y, vx, vy, type, active, -1);
	}

	public static final void setBall(int entity, int x, int y, int vx, int vy, int type, boolean active, int group)

	{
		setBall(entity, x, y, vx, vy, type, active, group, false);
	}

	public static final void setBall(int entity, int x, int y, int vx, int vy, int type, boolean active, int group, boolean flagged)

	{
		balls[entity * 6] = x;
		balls[entity * 6 + 1] = y;
		balls[entity * 6 + 2] = vx;
		balls[entity * 6 + 3] = vy;
		ballTypes[entity] = type;
		ballGroups[entity] = group;
		// The flags are cleared first, so a call never keeps bits from the ball's earlier state.
		ballFlags[entity] = 0;

		if (active)
		{
			ballFlags[entity] |= 1;
		}

		if (flagged)
		{
			ballFlags[entity] |= 2;
		}
	}

	public static final boolean matchesKeyHistory(int[] keys)

	{
		// Comparison starts at keyHistoryPos and wraps after index 7. keys must hold at least
		// eight entries.
		int index = keyHistoryPos;

		for(int i = 0; i < 8; i++)
		{
			if (keyHistory[index] != keys[i])
			{
				return false;
			}

			if (++index >= 8)
			{
				index = 0;
			}
		}
		return true;
	}

	public static final void initTable()

	{
		launchX = 160;
		launchY = 312;
		respawnX = 160;
		respawnY = 312;
		launchPower = 0;
		keyHistoryPos = 0;
		keyHistory = new int[8];
		pendingEvent = -1;
		lastTarget = -1;
		nudgeDirection = 0;
		// -1 marks no tilt build-up, which nudge treats as a fresh start.
		tiltLevel = -1;
		nudgeTimer = -1;
		tilted = false;
		clearState();
		loadResource(11);
		loadResource(13);
		short[] ss;
		loadTableData(ss = readShorts(0, 1856, 10676, (short[])null));
		prepareObjects();
		// The hits and hitScratch sizes allow 32 triples each.
		bonusSlots = new int[8];
		counters = new int[19];
		saveData = new byte[1604];
		ballTypes = new int[10];
		ballFlags = new byte[10];
		ballGroups = new int[10];
		hits = new int[94 + 2];
		balls = new int[10 * 6];
		intersection = new int[2];
		hitScratch = new int[94 + 2];

		for(int i = 2; i < resourceIds.length; i++)
		{
			loadResource(resourceIds[i]);
		}

		// This array is created after the table data and objects are loaded, and its size is
		// objectCount at that point.
		objectEnabled = new boolean[objectCount];
		bankFlags = new byte[5];
		edgeActive = new byte[144];
		bankStates = new byte[5];
		initLights();
		setupTargets();
		setupBumpers();
	}

	public static final void resetTable()

	{
		// resetTable always enables the first 41 objects and zeroes 82 offsets, which is 41 x,y
		// pairs.
		for(int i = 0; i < 41; i++)
		{
			objectEnabled[i] = true;
		}

		for(int i = 0; i < 144; i++)
		{
			byte[] target = edgeActive;
			int index = i;
			int value = 0;

			// Bit 0 of each static edge's flags is read, starting two shorts into staticEdges.
			if ((staticEdges[2 + i * 5 + 4] & 1) == 1)
			{
				value = 1;
			}
			target[index] = (byte)value;
		}

		for(int i = 0; i < 5; i++)
		{
			resetBank(i);
		}

		for(int obj = 0; obj < objectCount; obj++)
		{
			for(int edge = 0; edge < edgeIndex[objectCount + obj]; edge++)
			{
				// Setting bit 0 on every edge makes all of them solid again for findCollision.
				edges[edgeIndex[obj] + edge * 5 + 4] |= 1;
			}
		}

		for(int i = 0; i < 82; i++)
		{
			objectOffsets[i] = 0;
		}

		for(int i = 0; i < 288; i++)
		{
			objectStates[i] = 0;
		}

		movingCount = 0;
		// Ball 0 restarts with a negative type, so nudge will push it.
		ballTypes[0] = -1;
		ballCount = 1;

		for(int i = 0; i < 5; i++)
		{
			resetBank(i);
		}
		tilted = false;
	}

	public static final void newGame()

	{
		resetScore();
		timeLimit = 69120;
		elapsed = 0;
		resetTimers();
		resetTable();
		ballLost = false;
		resetBalls();
		extraBall = false;
		// setDemo is given the opposite of demoMode.
		setDemo(!demoMode);
		resetMessages();
		bonusCountdown = 1500;
		beginPlay();
		stopRequested = false;
	}

	public static final void releaseLoadBuffer()

	{
		// Dropping the reference lets the garbage collector free the buffer.
		loadBuffer = null;
	}

	public static final void requestStop()

	{
		// newGame clears this flag again when it starts a game.
		stopRequested = true;
	}
}
