/*
 * Keeps the shared static state of a game canvas and, in the code shown, builds and uses one
 * four-cornered zone per unit. buildUnitLinks reads each unit's record in indexData and picks a
 * matching edge on each of two objects. It then spans a zone between those edges into hitBoxes, so
 * it must run after the geometry and records are loaded and before any zone test. tryMoveUnit and
 * refreshUnit flip a unit between two states. The first pushes entities in arrayB that lie inside
 * the zone along a velocity built from byteData and swaps the two objects' flags; the second swaps
 * them back once the zone is empty. Both drive a small event queue in candidateList, whose
 * per-event state in achievements is kept in step by scheduleEvent, resetEvent and unqueueEvent.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements Runnable, CommandListener {
    public static short[][] paletteTable;
    /**
     * Proportional face, bold style, medium size in MIDP's Font constants.
     */
    public static Font font = Font.getFont(64, 1, 0);
    public static int clipX = 0;
    public static byte[] dataBuffer;
    public static DataInputStream dataStream;
    public static boolean[] flags = new boolean[188];
    public static boolean dirty2 = false;
    public static Command command;
    public static DataOutputStream dataOut;
    public static boolean changed;
    public static int coins;
    public static int dialogState;
    public static boolean firstDone;
    public static int count;
    /**
     * Vertex x, y pairs; every use scales them by 16 and adds the owning object's position from
     * objectPositions.
     */
    public static short[] pointCoords;
    /**
     * Five shorts per edge: [0] start vertex, [1] end vertex, and [4] with an id in the high byte
     * and a flag in bit 0.
     */
    public static short[] edgeData;
    /**
     * Entry [obj] is where an object's edges start in edgeData, and entry [objectCount + obj] is
     * how many it has.
     */
    public static int[] edgeOffsets;
    public static int objectCount;
    public static short[] objectTypes;
    public static boolean[] flagTable;
    /**
     * One x, y pair per object, added to each of its vertices.
     */
    public static int[] objectPositions;
    /**
     * An x, y pair per index; tryMoveUnit acts only while the pair for the unit's first event
     * index is (0, 0).
     */
    public static int[] offsets;
    public static int activeSprites;
    /**
     * Two ints per queued event: the event number shifted up by 20, then urgent flag, slot and
     * delay packed as in scheduleEvent.
     */
    public static int[] candidateList;
    /**
     * Per-event state: 2 while it has a queue entry, 1 after unqueueEvent, 0 after resetEvent.
     */
    public static byte[] achievements;
    public static int[] hitBoxes;
    /**
     * Per-unit group, 0 or 1; it chooses which side a pushed entity snaps to and the sense of its
     * sideways motion.
     */
    public static byte[] byteList;
    /**
     * Per-unit state: 0 ready, 1 after tryMoveUnit, 2 when refreshUnit finds any entity inside the
     * zone.
     */
    public static byte[] byteRows;
    public static int[] frameTable;
    /**
     * Bytes [0] and [1] are counts, followed by that many unit indices for group 0 and then for
     * group 1.
     */
    public static byte[] bitData;
    /**
     * From offset 2, nine ints per unit: centre x, y, object A, object B, two event indices, edge
     * ids for A and B, and a velocity factor in eighths.
     */
    public static int[] indexData;
    public static byte[] byteData;
    public static int activeEntityCount;
    /**
     * Six ints per entity; the code uses x, y, velocity x, velocity y and a type at offset 4.
     */
    public static int[] arrayB;
    /**
     * Receives the two-int point written by computeQuadMapping.
     */
    public static int[] arrayD;
    public static int cameraX2;

    // Builds, for each of the 5 units, a 15-int record in hitBoxes:
    // bounding box (0..3), four quad corners (4..11), closing corner (12..13), max radius (14).
    public static final void buildUnitLinks() {
        // The first bitData[0] listed units get group 0 and the next bitData[1] get group 1;
        // unlisted units keep whatever byteList held.
        for (int i = 2; i < 2 + bitData[0]; i++) {
           byteList[bitData[i]] = 0;
        }
        for (int i = 2 + bitData[0]; i < 2 + bitData[0] + bitData[1]; i++) {
           byteList[bitData[i]] = 1;
        }
        // Turns each centre into 8-bit fixed point with a bias of 128; this rewrites indexData in
        // place, so a second run would shift the centres again.
        for (int i = 0; i < 5; i++) {
            int unit = i;
            indexData[2 + unit * 9] = (indexData[2 + unit * 9] << 8) + 128;
            indexData[2 + unit * 9 + 1] = (indexData[2 + unit * 9 + 1] << 8) + 128;
        }
        hitBoxes = new int[75];
        for (int i = 0; i < 5; i++) {
            int objA = indexData[2 + i * 9 + 2];
            int objB = indexData[2 + i * 9 + 3];
            // Picks object A's longest edge among those whose id equals field 6 of the record.
            // Ties go to the later edge because of >=, and if none match, edge 0 is used.
            int bestA = 0, bestB = 0, bestD = 0;
            for (int k = 0; k < edgeOffsets[objectCount + objA]; k++) {
                if ((edgeData[edgeOffsets[objA] + k * 5 + 4] >> 8) == indexData[2 + i * 9 + 6]) {
                    int dx = (pointCoords[edgeData[edgeOffsets[objA] + k * 5 + 1] << 1] << 4) + objectPositions[objA * 2] - ((pointCoords[edgeData[edgeOffsets[objA] + k * 5] << 1] << 4) + objectPositions[objA * 2]);
                    int dy = (pointCoords[(edgeData[edgeOffsets[objA] + k * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objA] + k * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]);
                    int d2;
                    if ((d2 = dx * dx + dy * dy >> 8) >= bestD) {
                        bestD = d2;
                        bestA = k;
                    }
                }
            }
            int bestD2 = 0;
            // Same search on object B, using the id in field 7.
            for (int k = 0; k < edgeOffsets[objectCount + objB]; k++) {
                if ((edgeData[edgeOffsets[objB] + k * 5 + 4] >> 8) == indexData[2 + i * 9 + 7]) {
                    int dx = (pointCoords[edgeData[edgeOffsets[objB] + k * 5 + 1] << 1] << 4) + objectPositions[objB * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + k * 5] << 1] << 4) + objectPositions[objB * 2]);
                    int dy = (pointCoords[(edgeData[edgeOffsets[objB] + k * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + k * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]);
                    int d2;
                    if ((d2 = dx * dx + dy * dy >> 8) >= bestD2) {
                        bestD2 = d2;
                        bestB = k;
                    }
                }
            }
            // Gap from A's chosen edge end to B's chosen edge start, with y negated; taken as
            // (unitY, unitX), the pair is perpendicular to the gap and divided by isqrt of its
            // shifted squared length.
            int dy = -((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]));
            int dx = (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2] - ((pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2]);
            int len1 = isqrt(dy * dy + dx * dx >> 8);
            int unitY = (dy << 8) / len1;
            int unitX = (dx << 8) / len1;
            // Second perpendicular, built the same way from the gap between B's edge end and A's
            // edge start.
            int dy2 = -((pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]));
            int dx2 = (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2]);
            int len2 = isqrt(dy2 * dy2 + dx2 * dx2 >> 8);
            int unitY2 = (dy2 << 8) / len2;
            int unitX2 = (dx2 << 8) / len2;
            // maxA is the farthest any edge start vertex of either object lies along the first
            // perpendicular, measured from B's edge start and never below 0.
            int maxA = 0;
            for (int side = 0; side < 2; side++) {
                int src = side == 0 ? objA : objB;
                for (int m = 0; m < edgeOffsets[objectCount + src]; m++) {
                    int proj;
                    if ((proj = ((pointCoords[edgeData[edgeOffsets[src] + m * 5] << 1] << 4) + objectPositions[src * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2])) * unitY + ((pointCoords[(edgeData[edgeOffsets[src] + m * 5] << 1) + 1] << 4) + objectPositions[src * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1])) * unitX >> 8) > maxA) {
                        maxA = proj;
                    }
                }
            }
            // maxB does the same along the second perpendicular, measured from B's edge end.
            int maxB = 0;
            for (int side = 0; side < 2; side++) {
                int src = side == 0 ? objA : objB;
                for (int m = 0; m < edgeOffsets[objectCount + src]; m++) {
                    int proj;
                    if ((proj = ((pointCoords[edgeData[edgeOffsets[src] + m * 5] << 1] << 4) + objectPositions[src * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2])) * unitY2 + ((pointCoords[(edgeData[edgeOffsets[src] + m * 5] << 1) + 1] << 4) + objectPositions[src * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1])) * unitX2 >> 8) > maxB) {
                        maxB = proj;
                    }
                }
            }
            // p1 and p2 push A's edge end and B's edge start out by maxA; p3 and p4 push B's edge
            // end and A's edge start out by maxB.
            int p1x = (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2] + (maxA * unitY >> 8);
            int p1y = (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] + (maxA * unitX >> 8);
            int p2x = (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2] + (maxA * unitY >> 8);
            int p2y = (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] + (maxA * unitX >> 8);
            int p3x = (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2] + (maxB * unitY2 >> 8);
            int p3y = (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] + (maxB * unitX2 >> 8);
            int p4x = (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2] + (maxB * unitY2 >> 8);
            int p4y = (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] + (maxB * unitX2 >> 8);
            int base = i * 15;
            // Corner 0 pairs side p3–p4 with A's edge, corner 1 pairs p1–p2 with A's edge, and
            // corners 2 and 3 pair those sides with B's edge. This order is the polygon order that
            // isInsideHitBox walks.
            computeQuadMapping(arrayD, p3x, p3y, p4x, p4y, (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1], (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]);
            hitBoxes[base + 4] = arrayD[0];
            hitBoxes[base + 4 + 1] = arrayD[1];
            computeQuadMapping(arrayD, p1x, p1y, p2x, p2y, (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1], (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]);
            hitBoxes[base + 6] = arrayD[0];
            hitBoxes[base + 6 + 1] = arrayD[1];
            computeQuadMapping(arrayD, p1x, p1y, p2x, p2y, (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1], (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]);
            hitBoxes[base + 8] = arrayD[0];
            hitBoxes[base + 8 + 1] = arrayD[1];
            computeQuadMapping(arrayD, p3x, p3y, p4x, p4y, (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1], (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]);
            hitBoxes[base + 10] = arrayD[0];
            hitBoxes[base + 10 + 1] = arrayD[1];
            // Seeds both bounding-box corners and the closing corner with corner 0.
            int[] hb1 = hitBoxes, hb2 = hitBoxes, hb3 = hitBoxes;
            hb1[base] = hb2[base + 2] = hb3[base + 12] = hitBoxes[base + 4];
            int[] hb4 = hitBoxes, hb5 = hitBoxes, hb6 = hitBoxes;
            hb4[base + 1] = hb5[base + 2 + 1] = hb6[base + 12 + 1] = hitBoxes[base + 4 + 1];
            // Grow the bounding box over the remaining corners
            for (int j = 3; j < 7; j++) {
                // j from 3 to 6 gives offsets 6, 8, 10 and 12; the closing copy of corner 0 at 12
                // changes nothing.
                int off = j * 2;
                if (hitBoxes[base + off] < hitBoxes[base]) {
                    hitBoxes[base] = hitBoxes[base + off];
                }
                if (hitBoxes[base + off] > hitBoxes[base + 2]) {
                    hitBoxes[base + 2] = hitBoxes[base + off];
                }
                if (hitBoxes[base + off + 1] < hitBoxes[base + 1]) {
                    hitBoxes[base + 1] = hitBoxes[base + off + 1];
                }
                if (hitBoxes[base + off + 1] > hitBoxes[base + 2 + 1]) {
                    hitBoxes[base + 2 + 1] = hitBoxes[base + off + 1];
                }
            }
            // Field 14 becomes the largest distance from the fixed-point centre to corners 0–3
            // (offsets 4–10); it stays 0 when every distance is 0, since the array is new.
            int cx = indexData[2 + i * 9];
            int cy = indexData[2 + i * 9 + 1];
            int bestE = 0;
            for (int v = 2; v < 6; v++) {
                int ex = hitBoxes[base + v * 2] - cx;
                int ey = hitBoxes[base + v * 2 + 1] - cy;
                int e;
                if ((e = isqrt(ex * ex + ey * ey >> 8)) > bestE) {
                    int[] _tmp = hitBoxes;
                    bestE = e;
                    _tmp[base+14] = bestE;
                }
            }
        }
    }

    /**
     * A point first passes a bounding-box test, min inclusive and max exclusive. It must then lie
     * on no negative side of the edges 0→1→2→3→closing copy of 0; a point exactly on an edge, with
     * cross 0, counts as inside.
     */
    public static final boolean isInsideHitBox(int px, int py, int unit) {
        int base = unit * 15;
        if (px >= hitBoxes[base] && px < hitBoxes[base + 2] && py >= hitBoxes[base + 1] && py < hitBoxes[base + 2 + 1]) {
            for (int e = 3; e < 7; e++) {
                if (cross(hitBoxes[base + (e - 1) * 2], hitBoxes[base + (e - 1) * 2 + 1], hitBoxes[base + e * 2], hitBoxes[base + e * 2 + 1], px, py) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Sign tells on which side of the line (x1, y1)-(x2, y2) the point (x, y) lies
    public static final int cross(int x1, int y1, int x2, int y2, int x, int y) {
        // Example: line (0,0)-(10,0) with point (5,3) gives 5·0 − 10·3 = −30, while point (5,−3)
        // gives 30.
        return (x - x1) * (y2 - y1) - (x2 - x1) * (y - y1);
    }

    /**
     * Acts only when byteRows is 0 and the offset pair for the unit's first event index is (0, 0);
     * otherwise it returns false and changes nothing. Entities whose type equals object A's entry
     * in objectTypes and that lie in the zone get a new velocity and position. Returns true when
     * at least one entity matched.
     */
    public static final boolean tryMoveUnit(int unit) {
        if (byteRows[unit] > 0) {
            return false;
        } else if (offsets[indexData[2 + unit * 9 + 4] * 2] == 0 && offsets[indexData[2 + unit * 9 + 4] * 2 + 1] == 0) {
            boolean moved = false;
            int self = unit;
            for (int t = 0; t < activeEntityCount; t++) {
                if (objectTypes[indexData[2 + unit * 9 + 2]] == arrayB[t * 6 + 4] && isInsideHitBox(arrayB[t * 6], arrayB[t * 6 + 1], unit)) {
                    // Direction from the unit centre to the entity, scaled to an 8.8 vector (ux,
                    // uy).
                    int dxTo = arrayB[t * 6] - indexData[2 + self * 9];
                    int dyTo = arrayB[t * 6 + 1] - indexData[2 + self * 9 +1];
                    int dist = isqrt(dxTo * dxTo + dyTo * dyTo >> 8);
                    int ux = (dxTo << 8) / dist, uyRaw, uy = uyRaw = (dyTo << 8) / dist, nx = -ux;
                    // rawAngle is dist measured in eighths of the radius, in 8.8 form; bucket
                    // picks a band and frac, taken before the clamp, lies in 0..255. Example: at
                    // 0.6 of the radius, rawAngle is 1228, bucket 4, frac 204.
                    int rawAngle, bucket = (rawAngle = dist * 2048 / hitBoxes[unit * 15 + 14]) >> 8, frac = rawAngle - (bucket << 8);
                    if (bucket < 0) {
                        bucket = 0;
                    } else if (bucket > 7) {
                        bucket = 7;
                    }
                    // byteData interleaves two curves per band, even bytes for rA and odd bytes
                    // for rB. This band and the next two are scaled by (band+7)/8, (band+8)/8 and
                    // (band+9)/8, and bands past 7 count as 0.
                    int ix, ixPlus = (ix = bucket << 1) + 1, c0a = byteData[ix] * (bucket + 7) >> 3, c1a = 0;
                    if (bucket <= 6) {
                        c1a = byteData[ix + 2] * (bucket + 8) >> 3;
                    }
                    int c2a = 0;
                    if (bucket < 6) {
                        c2a = byteData[ix + 4] * (bucket + 9) >> 3;
                    }
                    // rA and rB come from quadraticInterp over the three samples at frac.
                    int rA = quadraticInterp(c0a, c1a, c2a, frac), c0b = byteData[ixPlus] * (bucket + 7) >> 3, c1b = 0;
                    if (bucket <= 6) {
                        c1b = byteData[ixPlus + 2] * (bucket + 8) >> 3;
                    }
                    int c2b = 0;
                    if (bucket < 6) {
                        c2b = byteData[ixPlus + 4] * (bucket + 9) >> 3;
                    }
                    int rB = quadraticInterp(c0b, c1b, c2b, frac);
                    // Group 0 ends with (ux·rA − uy·rB, uy·rA + ux·rB) and group 1 with (ux·rA +
                    // uy·rB, uy·rA − ux·rB). rA runs along the centre-to-entity direction and rB
                    // across it, in opposite senses for the two groups.
                    if (byteList[unit] == 0) {
                        nx = -nx;
                    }
                    int vx = nx * rA - uy * rB >> 8, vy = uy * rA + nx * rB >> 8;
                    if (byteList[unit] == 1) {
                        vx = -vx;
                    }
                    // Field 8 scales the velocity in eighths, so 8 keeps it and 4 halves it.
                    arrayB[t * 6 + 2] = vx * indexData[2 + self * 9 + 8] >> 3;
                    arrayB[t * 6 + 3] = vy * indexData[2 + self * 9 + 8] >> 3;
                    int base = unit * 15;
                    // The line from the entity along its new velocity is tested against the side
                    // from corner 2 to corner 3. On success the point in arrayD becomes the new
                    // position; if that point falls outside side 1–2 or side 3–0, it is taken from
                    // side 1–2 for group 0 or side 3–0 for group 1 instead. On failure the
                    // position is kept.
                    if (computeQuadMapping(arrayD, arrayB[t * 6], arrayB[t * 6 + 1], arrayB[t * 6] + arrayB[t * 6 + 2], arrayB[t * 6 + 1] + arrayB[t * 6 + 3], hitBoxes[base + 8], hitBoxes[base + 8 + 1], hitBoxes[base + 10], hitBoxes[base + 10 + 1])) {
                        int px = arrayD[0];
                        int py = arrayD[1];
                        if (cross(hitBoxes[base + 6], hitBoxes[base + 6 + 1], hitBoxes[base + 8], hitBoxes[base + 8 + 1], px, py) < 0 || cross(hitBoxes[base + 10], hitBoxes[base + 10 + 1], hitBoxes[base + 12], hitBoxes[base + 12 + 1], px, py) < 0) {
                            if (byteList[unit] == 0) {
                                computeQuadMapping(arrayD, arrayB[t * 6], arrayB[t * 6 + 1], arrayB[t * 6] + arrayB[t * 6 + 2], arrayB[t * 6 + 1] + arrayB[t * 6 + 3], hitBoxes[base + 6], hitBoxes[base + 6 + 1], hitBoxes[base + 8], hitBoxes[base + 8 + 1]);
                            } else {
                                computeQuadMapping(arrayD, arrayB[t * 6], arrayB[t * 6 + 1], arrayB[t * 6] + arrayB[t * 6 + 2], arrayB[t * 6 + 1] + arrayB[t * 6 + 3], hitBoxes[base + 10], hitBoxes[base + 10 + 1], hitBoxes[base + 12], hitBoxes[base + 12 + 1]);
                            }
                            px = arrayD[0];
                            py = arrayD[1];
                        }
                        arrayB[t * 6] = px;
                        arrayB[t * 6 + 1] = py;
                    }
                    // Counts as moved once the entity matched, even when its position was kept.
                    moved = true;
                }
            }
            // These state changes run even when no entity matched; refreshUnit reverses them.
            byteRows[unit] = 1;
            resetEvent(indexData[2 + self * 9 + 4]);
            unqueueEvent(indexData[2 + self * 9 + 5]);
            flagTable[indexData[2 + self * 9 + 2]] = false;
            flagTable[indexData[2 + self * 9 + 3]] = true;
            return moved;
        } else {
            return false;
        }
    }

    /**
     * Sets byteRows to 2 if an entity of any type lies in the zone, else 0. Only in the 0 case
     * does it reverse tryMoveUnit: first event unqueued, second reset, object A's flag set and B's
     * cleared. tryMoveUnit can act again only after this has found the zone empty.
     */
    public static final void refreshUnit(int unit) {
        int self = unit;
        byteRows[unit] = 0;
        for (int t = 0; t < activeEntityCount; t++) {
            if (isInsideHitBox(arrayB[t * 6], arrayB[t * 6 + 1], unit)) {
                byteRows[unit] = 2;
            }
        }
        if (byteRows[unit] == 0) {
            unqueueEvent(indexData[2 + self * 9 + 4]);
            resetEvent(indexData[2 + self * 9 + 5]);
            flagTable[indexData[2 + self * 9 + 2]] = true;
            flagTable[indexData[2 + self * 9 + 3]] = false;
        }
    }

    /**
     * For a queued event, removes its first entry by shifting later pairs down one slot, keeping
     * order; the event then ends in state 1 either way. Example: entries for events 3, 7 and 9
     * with 7 removed leave 3, 9 and activeSprites 2.
     */
    public static final void unqueueEvent(int event) {
        if ((achievements[event] & 2) == 2) {
            for (int idx = 0; idx < activeSprites; idx++) {
                if (candidateList[idx << 1] >> 20 == event) {
                    for (int j = idx + 1; j < activeSprites; j++) {
                        candidateList[j - 1 << 1] = candidateList[j << 1];
                        candidateList[(j - 1 << 1) + 1] = candidateList[(j << 1) + 1];
                    }
                    activeSprites--;
                    break;
                }
            }
        }
        achievements[event] = 1;
    }

    /**
     * Same removal as unqueueEvent but leaves state 0; scheduleEvent calls it first so an event
     * never holds two entries.
     */
    public static final void resetEvent(int event) {
        if ((achievements[event] & 2) == 2) {
            for (int idx = 0; idx < activeSprites; idx++) {
                if (candidateList[idx << 1] >> 20 == event) {
                    for (int j = idx + 1; j < activeSprites; j++) {
                        candidateList[j - 1 << 1] = candidateList[j << 1];
                        candidateList[(j - 1 << 1) + 1] = candidateList[(j << 1) + 1];
                    }
                    activeSprites--;
                    break;
                }
            }
        }
        achievements[event] = 0;
    }

    /**
     * A negative delay does nothing at all. Otherwise the old entry is dropped first, so a full
     * queue leaves the event reset and unqueued. A zero delay becomes the low 6 bits of the slot's
     * frameTable entry times the rest, so 323 gives 3 × 5 = 15. Delay must stay under 2^22 and
     * slot under 512 to keep the packed fields apart.
     */
    public static final void scheduleEvent(int event, int slot, int delay, boolean urgent) {
        if (delay < 0) {
            return;
        } else {
            resetEvent(event);
            // The queue holds at most 48 entries of two ints each
            if (activeSprites < 48) {
                if (delay == 0) {
                    delay = (frameTable[slot << 1] & 63) * (frameTable[slot << 1] >> 6);
                }
                candidateList[activeSprites << 1] = event << 20;
                candidateList[(activeSprites << 1) + 1] = (urgent ? Integer.MIN_VALUE : 0) | slot << 22 | delay;
                activeSprites++;
                achievements[event] = 2;
            } else {
                return;
            }
        }
    }

    /**
     * Non-urgent shorthand for scheduleEvent.
     */
    public static final void queueEvent(int event, int slot, int delay) {
        scheduleEvent(event, slot, delay, false);
    }

    public static final void offsetPoint(int index, int dx, int dy) {
        offsets[index * 2] += dx;
        offsets[index * 2 + 1] += dy;
    }

    /**
     * Subtracting the current values brings the pair to exactly (0, 0).
     */
    public static final void resetOffset(int index) {
        offsetPoint(index, -offsets[index * 2], -offsets[index * 2 + 1]);
    }

    /**
     * Clears bit 0 on each edge of obj whose id equals id; the shift sign-extends, so ids of 128
     * and up compare as negative. Masking with 65534 keeps the id and the other bits.
     */
    public static final void clearEdgeFlag(int obj, int id) {
        for (int k = 0; k < edgeOffsets[objectCount + obj]; k++) {
            if (edgeData[edgeOffsets[obj] + k * 5 + 4] >> 8 == id) {
                edgeData[edgeOffsets[obj] + k * 5 + 4] &= 65534;
            }
        }
    }

    /**
     * Sets bit 0 on the same matching edges; an object with no matching id is left as it was.
     */
    public static final void setEdgeFlag(int obj, int id) {
        for (int k = 0; k < edgeOffsets[objectCount + obj]; k++) {
            if (edgeData[edgeOffsets[obj] + k * 5 + 4] >> 8 == id) {
                edgeData[edgeOffsets[obj] + k * 5 + 4] |= 1;
            }
        }
    }
}
