/**
 * Weight table for FisheyeRenderer's bilinear blend: table[f][c] is channel value c weighted by
 * f/255 and scaled so that the two rows f and 255-f add up to c*65536/255. The renderer weights
 * that sum again by 255-v and v and shifts right by 16, which gives back c. Entries are rounded
 * up, so an area of one colour renders as exactly that colour.
 */
public class ColorTable {
    public int[][] table;

    public ColorTable() {
        table = new int[256][256];
        for (int f = 0; f < 256; f++) {
            for (int c = 0; c < 256; c++) {
                table[f][c] = (int) (((long) f * c * 65536 + 65024) / 65025);
            }
        }
    }
}
