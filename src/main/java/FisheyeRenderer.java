/**
 * Draws the view by casting one ray per output pixel through the projector's 3x3 integer matrix
 * and turning the ray into longitude and latitude in 8.8 fixed point. Each ray samples the source
 * grid bilinearly. Rays step from column to column and row to row by adding matrix entries, so
 * each pixel needs only additions plus the projector's atan and hypot. Samples beyond the grid are
 * clamped to its edge. Weights come from ColorTable rows chosen by the horizontal fraction, and
 * the vertical fraction is applied by multiplication.
 */
public class FisheyeRenderer {
    public FisheyePlayer player;
    /**
     * Rows indexed by a 0..255 fraction and then by a channel value; render reads the rows for f
     * and 255-f.
     */
    public int[][] lookup;
    public ColorTable colorTable;

    public FisheyeRenderer(FisheyePlayer owner) {
        player = owner;
        colorTable = new ColorTable();
        lookup = colorTable.table;
    }

    public final void render(int[][] srcPixels, int[] destPixels) {
        int outW = player.width;
        int outH = player.height;
        ViewProjector proj = player.projector;
        int[] matrix = proj.cachedMatrix;
        proj.copyMatrix();
        int maxCol = player.gridWidth - 1;
        int maxRow = player.gridHeight - 1;
        // Output column 0 maps to -xOrigin; a width of 320 gives xOrigin 159 and rays from -159 to
        // 160.
        int xOrigin = (player.width - 1) / 2;
        // Longitude 0 lands on the middle column, and the horizon row is moved down by the pitch
        // below 90; maxPitch 90 gives an offset of 0.
        int panCol = player.sourceWidth / 2;
        int tiltRow = player.halfSourceWidth / 2;
        int tiltOffset = (int) ((90.0 - player.maxPitch) * player.halfSourceWidth / 180.0);
        int xStart = -xOrigin;
        int yStart = -player.height / 2;
        int outIdx = 0;
        // Ray for the first row; each later row adds matrix entries 3 to 5, and each column adds
        // entries 0 and 2.
        int rowPtX = matrix[3] * yStart + matrix[6];
        int rowPtY = matrix[4] * yStart + matrix[7];
        int rowPtZ = matrix[5] * yStart + matrix[8];
        for (int row = 0; row < outH; row++) {
            int idx = outIdx;
            int ptX = matrix[0] * xStart + rowPtX;
            int ptY = rowPtY;
            int ptZ = matrix[2] * xStart + rowPtZ;
            for (int col = 0; col < outW; col++) {
                // Angles in 8.8 fixed point: high bits select the pixel, low bits the blend fraction
                int longitude = proj.atanScaled(ptX, ptZ);
                int horizontalDist = proj.hypot(ptZ, ptX);
                int latitude = proj.atanScaled(ptY, horizontalDist);
                int hFrac = longitude & 0xff;
                int[] rightWeights = lookup[hFrac];
                int[] leftWeights = lookup[255 - hFrac];
                int vFrac = latitude & 0xff;
                int sampleCol = (longitude >> 8) + panCol;
                int sampleRow = (latitude >> 8) + tiltRow - tiltOffset;
                int pixelA, pixelB, pixelC, pixelD;
                // The upper bounds are strict so that the +1 neighbours stay inside the grid;
                // otherwise all four indices are clamped to the range 0 to max.
                boolean inBounds = sampleRow >= 0 && sampleRow < maxRow && sampleCol >= 0 && sampleCol < maxCol;
                int colRight;
                int colLeft;
                int rowAbove;
                int rowBelow;
                if (!inBounds) {
                    rowAbove = sampleRow;
                    rowBelow = sampleRow + 1;
                    colLeft = sampleCol;
                    colRight = sampleCol + 1;
                    if (rowAbove > maxRow) rowAbove = maxRow;
                    if (colLeft > maxCol) colLeft = maxCol;
                    if (rowBelow > maxRow) rowBelow = maxRow;
                    if (colRight > maxCol) colRight = maxCol;
                    if (rowAbove < 0) rowAbove = 0;
                    if (colLeft < 0) colLeft = 0;
                    if (rowBelow < 0) rowBelow = 0;
                    if (colRight < 0) colRight = 0;
                } else {
                    rowAbove = sampleRow;
                    colLeft = sampleCol;
                    rowBelow = sampleRow + 1;
                    colRight = sampleCol + 1;
                }
                pixelA = srcPixels[rowAbove][colLeft];
                pixelB = srcPixels[rowAbove][colRight];
                pixelC = srcPixels[rowBelow][colLeft];
                pixelD = srcPixels[rowBelow][colRight];
                // Bilinear blend: horizontally through the table, then vertically by vFrac
                int r0 = leftWeights[pixelA >> 16 & 0xff] + rightWeights[pixelB >> 16 & 0xff];
                int g0 = leftWeights[pixelA >> 8 & 0xff] + rightWeights[pixelB >> 8 & 0xff];
                int b0 = leftWeights[pixelA & 0xff] + rightWeights[pixelB & 0xff];
                int r1 = leftWeights[pixelC >> 16 & 0xff] + rightWeights[pixelD >> 16 & 0xff];
                int g1 = leftWeights[pixelC >> 8 & 0xff] + rightWeights[pixelD >> 8 & 0xff];
                int b1 = leftWeights[pixelC & 0xff] + rightWeights[pixelD & 0xff];
                int invV = 255 - vFrac;
                // Each blended channel is shifted right by 16 to drop the fraction bits before
                // being packed into its byte.
                int outColor = (r0 * invV + r1 * vFrac >> 16 << 16)
                        + (g0 * invV + g1 * vFrac >> 16 << 8)
                        + (b0 * invV + b1 * vFrac >> 16);
                destPixels[idx++] = outColor | 0xff000000;
                ptX += matrix[0];
                ptZ += matrix[2];
            }
            outIdx += outW;
            rowPtX += matrix[3];
            rowPtY += matrix[4];
            rowPtZ += matrix[5];
        }
    }
}
