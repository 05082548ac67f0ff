package brarerix.dextuploadnj.media;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * 이미지 처리자 - 이 클래스는 이미지 처리를 위한 도우미 클래스로, {@code BufferedImage} 객체 전용의 이미지처리 기능을 제공합니다.
 */
class ImageProcessor {

    /**
     * 원본 크기의 이미지를 대상 프레임 안에 지정한 위치로 배치할 때의 좌상단 좌표를 계산합니다.
     */
    public static Point getTargetPosition(ImageOption.Position position, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        Point pos = new Point();

        if(sourceWidth == targetWidth && sourceHeight == targetHeight) {
            pos.setLocation(0, 0);
            return pos;
        }

        // The offsets go negative when the source is larger than the frame, as in UniformToFill,
        // so that the overflow is clipped around the chosen anchor. For example, a source of 140
        // in a target of 100 with CenterMiddle gives -20. Integer division puts an odd leftover
        // pixel on the right or bottom side.
        switch(position) {
            case LeftTop: pos.setLocation(0, 0);
                break;
            case LeftMiddle: pos.setLocation(0, (targetHeight - sourceHeight) / 2);
                break;
            case LeftBottom: pos.setLocation(0, targetHeight - sourceHeight);
                break;
            case RightTop: pos.setLocation(targetWidth - sourceWidth, 0);
                break;
            case RightMiddle: pos.setLocation(targetWidth - sourceWidth, (targetHeight - sourceHeight) / 2);
                break;
            case RightBottom: pos.setLocation(targetWidth - sourceWidth, targetHeight - sourceHeight);
                break;
            case CenterTop: pos.setLocation((targetWidth - sourceWidth) / 2, 0);
                break;
            case CenterMiddle: pos.setLocation((targetWidth - sourceWidth) / 2, (targetHeight - sourceHeight) / 2);
                break;
            case CenterBottom: pos.setLocation((targetWidth - sourceWidth) / 2, targetHeight - sourceHeight);
                break;
            // Any other position leaves the point at (0, 0).
            default: break;
        }
        return pos;
    }

    /**
     * 지정한 이미지를 원하는 규격으로 조절합니다.<br/>
     * 이 메소드는 비율 조절 방식을 사용하지 않습니다.
     * @param source
     * - 이미지 원본입니다.
     * @param targetWidth
     * - 변환할 규격의 가로 크기입니다.
     * @param targetHeight
     * - 변환할 규격의 세로 크기입니다.
     * @param frameX 프레임 X 좌표
     * @param frameY 프레임 Y 좌표
     * @param frameWidth 프레임 가로 길이
     * @param frameHeight 프레임 세로 길이
     * @param bgColor 배경색상
     * @param hint 이미지 보간법
     * @param highQuality 단계적(2배씩) 크기 조절 사용 여부
     * @return {@code BufferedImage} 객체 반환 - 규격, 위치, 배경색상이 적용된 대상 이미지 객체입니다.
     */
    private static BufferedImage drawScaledImageToFrame(BufferedImage source, int targetWidth, int targetHeight, int frameX, int frameY, int frameWidth, int frameHeight, Color bgColor, Object hint, boolean highQuality) {
        BufferedImage scaled = null;
        Graphics2D g2 = null;
        // The BufferedImage constructor rejects TYPE_CUSTOM, and an indexed type would get a
        // default palette instead of the source's, so such sources get an ARGB canvas instead.
        int type = (source.getType() == BufferedImage.TYPE_CUSTOM || source.getColorModel() instanceof IndexColorModel) ? BufferedImage.TYPE_INT_ARGB : source.getType();
        int ow = source.getWidth();
        int oh = source.getHeight();
        // The direction is fixed from the original size: a larger source is halved on each pass
        // and a smaller one is doubled, so one axis can shrink while the other grows.
        boolean dw = (ow >= targetWidth);
        boolean dh = (oh >= targetHeight);
        int w, h;

        // A source already at the target size that fills the whole frame is returned as the same
        // object, without a background.
        if(ow == targetWidth && oh == targetHeight && ow == frameWidth && oh == frameHeight) {
            return source;
        }

        if(highQuality) {
            w = ow;
            h = oh;
        } else {
            w = targetWidth;
            h = targetHeight;
        }

        // Each pass halves or doubles toward the target and is clamped so it never overshoots. For
        // example, a width of 1000 going to 300 passes through 500, then 300, and a width of 100
        // going to 350 passes through 200, then 350. When highQuality is false, w and h already
        // equal the target, so there is only one pass.
        do {
            if(highQuality && w != targetWidth) {
                if (dw) {
                    if (w > targetWidth) {
                        w >>= 1;
                        w = (w < targetWidth) ? targetWidth : w;
                    }
                } else {
                    if (w < targetWidth) {
                        w <<= 1;
                        w = (w > targetWidth) ? targetWidth : w;
                    }
                }
            }

            if(highQuality && h != targetHeight) {
                if (dh) {
                    if (h > targetHeight) {
                        h >>= 1;
                        h = (h < targetHeight) ? targetHeight : h;
                    }
                } else {
                    if (h < targetHeight) {
                        h <<= 1;
                        h = (h > targetHeight) ? targetHeight : h;
                    }
                }
            }

            // Only the final pass draws into a canvas of the frame size, at the frame offset, over
            // the background. Intermediate passes are bare w by h images with no background.
            if(w == targetWidth && h == targetHeight) {
                scaled = new BufferedImage(frameWidth, frameHeight, type);
                g2 = scaled.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                if(bgColor != null) {
                    g2.setColor(bgColor);
                    g2.fillRect(0, 0, frameWidth, frameHeight);
                }

                g2.drawImage(source, frameX, frameY, frameX+w, frameY+h, 0, 0, source.getWidth(), source.getHeight(), null);
                g2.dispose();
            } else {
                scaled = new BufferedImage(w, h, type);
                g2 = scaled.createGraphics();

                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                g2.drawImage(source, 0, 0, w, h, null);
                g2.dispose();
            }

            // The next pass scales the previous intermediate result, not the original.
            source = scaled;
        } while(w != targetWidth || h != targetHeight);

        return scaled;
    }

    /**
     * 지정한 이미지를 원하는 규격으로 조절합니다.
     * @param source
     * - 이미지 원본입니다.
     * @param targetWidth
     * - 변환할 규격의 가로 크기입니다.
     * @param targetHeight
     * - 변환할 규격의 세로 크기입니다.
     * @param scalingType
     * - 조절 방식입니다.
     * @param position
     * - 이미지의 시작 위치입니다.
     * @param bgColor
     * - 배경 색상입니다.
     * @param hint
     * - 크기조절 품질을 결정합니다.
     * @param highQuality
     * - 크기를 단계적으로(2배씩) 조절합니다.
     * @return {@code BufferedImage} 객체 반환 - 규격, 위치, 배경색상이 적용된 대상 이미지 객체입니다.
     */
    public static BufferedImage resize(BufferedImage source, int targetWidth, int targetHeight, ImageOption.Scaling scalingType, ImageOption.Position position, Color bgColor, Object hint, boolean highQuality) {
        if(targetWidth < 1 || targetHeight < 1) throw new IllegalArgumentException("[DEXTNJ] Width and height length can not be less than 1.");
        int ow = source.getWidth();
        int oh = source.getHeight();
        double ratio, rw, rh;
        int sw = 0, sh = 0;
        // These are the ratios of source size to target size. For example, 400x200 into 100x100
        // gives rw 4 and rh 2. Uniform and UniformToFit divide by the larger one (100x50), while
        // UniformToFill divides by the smaller one (200x100), and the part past the frame is cut
        // off.
        rw = (double)ow / targetWidth;
        rh = (double)oh / targetHeight;
        ratio = 0;

        BufferedImage scaled = null;

        switch(scalingType) {
            case Stretch:
                scaled = drawScaledImageToFrame(source, targetWidth, targetHeight, 0, 0, targetWidth, targetHeight, bgColor, hint, highQuality);
                break;
            case Uniform:
                // Uniform only shrinks. A source that already fits is returned as the same object,
                // unscaled and without a background.
                if(ow <= targetWidth && oh <= targetHeight) return source;
                ratio = (rw >= rh) ? rw : rh;
                sw = (ratio == 0) ? targetWidth : (int)(ow / ratio);
                sh = (ratio == 0) ? targetHeight : (int)(oh / ratio);

                // Truncation can give 0 for very thin images, and an image needs at least one
                // pixel on each side.
                sw = (sw == 0) ? 1 : sw;
                sh = (sh == 0) ? 1 : sh;

                // This snaps an off-by-one left by truncation to the exact target, for example
                // 99.99 truncated to 99 becomes 100.
                sw = (Math.abs(sw - targetWidth) == 1) ? targetWidth : sw;
                sh = (Math.abs(sh - targetHeight) == 1) ? targetHeight : sh;

                scaled = drawScaledImageToFrame(source, sw, sh, 0, 0, sw, sh, bgColor, hint, highQuality);
                break;
            case UniformToFit:
                // Unlike Uniform, this can enlarge the source, and it always returns a canvas of
                // the full target size.
                ratio = (rw >= rh) ? rw : rh;
                sw = (ratio == 0) ? targetWidth : (int)(ow / ratio);
                sh = (ratio == 0) ? targetHeight : (int)(oh / ratio);

                sw = (sw == 0) ? 1 : sw;
                sh = (sh == 0) ? 1 : sh;

                sw = (Math.abs(sw - targetWidth) == 1) ? targetWidth : sw;
                sh = (Math.abs(sh - targetHeight) == 1) ? targetHeight : sh;

                Point pos = getTargetPosition(position, sw, sh, targetWidth, targetHeight);
                scaled = drawScaledImageToFrame(source, sw, sh, pos.x, pos.y, targetWidth, targetHeight, bgColor, hint, highQuality);
                break;
            case UniformToFill:
                ratio = (rw >= rh) ? rh : rw;
                sw = (ratio == 0) ? targetWidth : (int)(ow / ratio);
                sh = (ratio == 0) ? targetHeight : (int)(oh / ratio);

                sw = (sw == 0) ? 1 : sw;
                sh = (sh == 0) ? 1 : sh;

                sw = (Math.abs(sw - targetWidth) == 1) ? targetWidth : sw;
                sh = (Math.abs(sh - targetHeight) == 1) ? targetHeight : sh;

                pos = getTargetPosition(position, sw, sh, targetWidth, targetHeight);
                scaled = drawScaledImageToFrame(source, sw, sh, pos.x, pos.y, targetWidth, targetHeight, bgColor, hint, highQuality);
                break;
            // Any other scaling type returns null.
            default: break;
        }

        return scaled;
    }

    /**
     * 지정한 이미지를 주어진 각도(세타, radian 아님)만큼 시계방향으로 회전 합니다.
     * 원본 이미지는 변경되지 않으며, 회전된 정보가 적용된 이미지를 새로 생성하게 됩니다.
     * 이때 프레임의 크기는 회전된 이미지 규격에 맞게 재조정 됩니다.
     * @param source
     * - 이미지 원본입니다.
     * @param degree
     * - 회전 각도입니다. - 세타(각도) 값으로 입력하십시오.
     * @param bgColor
     * - 회전 중 남는 부분을 채울 색상 입니다.
     * @param hint
     * - 회전 중 렌더링 된 비트맵의 보간법을 선택합니다.
     * @return {@code BufferedImage} 객체 반환 - 이미지 회전 정보가 적용된 대상 이미지 객체입니다.
     */
    public static BufferedImage rotate(BufferedImage source, double degree, Color bgColor, Object hint) {
        // degree is in degrees. Whole turns return the same source object rather than a copy.
        if(degree % 360 == 0) return source;

        int type = (source.getType() == BufferedImage.TYPE_CUSTOM || source.getColorModel() instanceof IndexColorModel) ? BufferedImage.TYPE_INT_ARGB : source.getType();
        int ow = source.getWidth();
        int oh = source.getHeight();
        int cx = 0, cy = 0, rw = ow, rh = oh;

        int[] coords = new int[] { 0, 0, ow, 0, ow, oh, 0, oh };
        // The bounds start at the origin and grow to cover all four rotated corners, each rounded
        // to the nearest pixel. For example, 90 degrees on 200x100 gives corners with x in -100..0
        // and y in 0..200, so the canvas is 100x200.
        int maxX = cx, minX = cx, maxY = cy, minY = cy;
        double theta = Math.toRadians(degree);
        int tempX=0, tempY=0;
        for(int i=0; i<coords.length; i+=2) {
            tempX = (int)Math.round((coords[i] * Math.cos(theta)) - (coords[i+1] * Math.sin(theta)));
            tempY = (int)Math.round((coords[i] * Math.sin(theta)) + (coords[i+1] * Math.cos(theta)));

            if(tempX < minX) minX = tempX; if(tempX > maxX) maxX = tempX;
            if(tempY < minY) minY = tempY; if(tempY > maxY) maxY = tempY;
        }
        rw = maxX - minX;
        rh = maxY - minY;

        BufferedImage rotated = new BufferedImage(rw, rh, type);
        Graphics2D g2 = rotated.createGraphics();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        if(bgColor != null) {
            g2.setColor(bgColor);
            g2.fillRect(0, 0, rw, rh);
        }

        // After this shift, (cx, cy) is where the rotation origin lands inside the new canvas.
        cx -= minX; cy -= minY;
        AffineTransform xform = new AffineTransform();
        xform.rotate(theta, cx, cy);

        g2.setTransform(xform);
        g2.drawImage(source, -minX, -minY, null);

        g2.dispose();
        return rotated;
    }

    /**
     * 지정한 이미지를 좌우, 혹은 상하 방향으로 뒤집습니다.
     * 원본 이미지는 변경되지 않으며, 뒤집힌 정보가 적용된 이미지를 새로 생성하게 됩니다.
     * @param source
     * - 이미지 원본입니다.
     * @param direction
     * - 뒤집을 축을 결정합니다.<br/>
     * {@code Axis.X} - 가로축입니다. 가로축에 대하여 상하로 뒤집습니다.<br/>
     * {@code Axis.Y} - 세로축입니다. 세로축에 대하여 좌우로 뒤집습니다.
     * @param hint
     * - 렌더링 된 비트맵의 보간법을 선택합니다.
     * @return {@code BufferedImage} 객체 반환 - 뒤집혔을 대상 이미지 객체입니다.
     */
    public static BufferedImage flip(BufferedImage source, ImageOption.Axis direction, Object hint) {
        int type = (source.getType() == BufferedImage.TYPE_CUSTOM || source.getColorModel() instanceof IndexColorModel) ? BufferedImage.TYPE_INT_ARGB : source.getType();
        int ow = source.getWidth();
        int oh = source.getHeight();

        BufferedImage fliped = new BufferedImage(ow, oh, type);
        Graphics2D g2 = fliped.createGraphics();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);

        // Axis.Y mirrors left and right, and Axis.X mirrors top and bottom.
        int fx = (direction == ImageOption.Axis.Y) ? -1 : 1;
        int fy = (direction == ImageOption.Axis.X) ? -1 : 1;
        int tx = (direction == ImageOption.Axis.Y) ? -ow : 0;
        int ty = (direction == ImageOption.Axis.X) ? -oh : 0;

        // The translation runs before the scale for each point, so x maps to ow - x. With ow =
        // 100, column 0 lands at 100 and column 99 lands at 1, which keeps the result inside the
        // canvas.
        AffineTransform xform = AffineTransform.getScaleInstance(fx, fy);
        xform.translate(tx, ty);

        g2.setTransform(xform);
        g2.drawImage(source, 0, 0, null);
        g2.dispose();

        return fliped;
    }

    /**
     * 지정한 이미지를 자릅니다.<br/>
     * 반환되는 서브이미지는 원본 이미지와 데이터를 공유합니다.
     * @param source
     * - 이미지 원본입니다.
     * @param x X 축 시작 좌표
     * @param y Y 축 시작 좌표
     * @param width 자르기 너비
     * @param height 자르기 높이
     * @return {@link BufferedImage} 객체
     */
    public static BufferedImage crop(BufferedImage source, int x, int y, int width, int height) {
        // Writes to the result show up in the source. getSubimage throws RasterFormatException
        // when the region falls outside the image.
        return source.getSubimage(x, y, width, height);
    }

    /**
     * 지정한 이미지에 다른 이미지를 덧씌웁니다.<br/>
     * <b>SRC_OVER</b> 모드로 설정하여 알파값을 적용합니다.
     * @param destination
     * - 이미지 원본입니다.
     * @param over
     * - 덧씌울 다른 이미지입니다.
     * @param x X 축 시작 좌표(덧씌울 이미지의 왼쪽 위 좌표)
     * @param y Y 축 시작 좌표(덧씌울 이미지의 왼쪽 위 좌표)
     * @param alpha
     * - <b>SRC_OVER</b> 모드로 지정된 값 입니다.<br/>(값: {@code 0.0~1.0})
     * @return {@link BufferedImage} 객체
     */
    public static BufferedImage overlay(BufferedImage destination, BufferedImage over, int x, int y, float alpha) {
        if(alpha < 0.0 || alpha > 1.0) throw new IllegalArgumentException("[DEXTNJ] Transparency(alpha) value must be between 0.0 ~ 1.0.");
        int type = (destination.getType() == BufferedImage.TYPE_CUSTOM || destination.getColorModel() instanceof IndexColorModel) ? BufferedImage.TYPE_INT_ARGB : destination.getType();
        int ow = destination.getWidth();
        int oh = destination.getHeight();

        BufferedImage overlayed = new BufferedImage(ow, oh, type);
        Graphics2D g2 = overlayed.createGraphics();
        // The destination is copied before the composite is set, so only the overlaid image is
        // blended by alpha. The original is left unchanged, and anything drawn past its bounds is
        // clipped.
        g2.drawImage(destination, 0, 0, null);

        AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        g2.setComposite(comp);
        g2.drawImage(over, x, y, null);
        g2.dispose();

        return overlayed;
    }

    /**
     * 지정한 이미지에 문자열을 덧씌웁니다.<br/>
     * <b>SRC_OVER</b> 모드로 설정하여 알파값을 적용합니다.
     * @param destination
     * - 이미지 원본입니다.
     * @param text
     * - 새길 문자열 입니다.
     * @param x X 축 시작 좌표
     * @param y Y 축 시작 좌표
     * @param alpha
     * - <b>SRC_OVER</b> 모드로 지정된 값 입니다.<br/>(값: {@code 0.0~1.0})
     * @param font 폰트
     * @param fontColor 글자 색상
     * @return {@link BufferedImage} 객체
     */
    public static BufferedImage overlay(BufferedImage destination, String text, int x, int y, float alpha, Font font, Color fontColor) {
        if(alpha < 0.0 || alpha > 1.0) throw new IllegalArgumentException("[DEXTNJ] Transparency(alpha) value must be between 0.0 ~ 1.0.");
        int type = (destination.getType() == BufferedImage.TYPE_CUSTOM || destination.getColorModel() instanceof IndexColorModel) ? BufferedImage.TYPE_INT_ARGB : destination.getType();
        int ow = destination.getWidth();
        int oh = destination.getHeight();

        BufferedImage overlayed = new BufferedImage(ow, oh, type);
        Graphics2D g2 = overlayed.createGraphics();
        g2.drawImage(destination, 0, 0, null);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(fontColor);
        g2.setFont(font);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        // In drawString, y is the text baseline, not the top edge.
        g2.drawString(text, x, y);
        g2.dispose();

        return overlayed;
    }
}
