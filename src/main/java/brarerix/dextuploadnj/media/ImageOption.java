package brarerix.dextuploadnj.media;

/**
 * 이미지 처리 옵션 - {@link ImageProcessor}가 사용하는 위치, 크기 조절 방식, 뒤집기 축입니다.
 */
public class ImageOption {

    /**
     * 대상 프레임 안에서 이미지를 둘 위치입니다.
     */
    public enum Position {
        LeftTop,
        LeftMiddle,
        LeftBottom,
        RightTop,
        RightMiddle,
        RightBottom,
        CenterTop,
        CenterMiddle,
        CenterBottom
    }

    /**
     * 크기 조절 방식: 비율 무시, 비율 유지(축소만), 비율 유지(프레임 안에 맞춤), 비율 유지(프레임을 채움).
     */
    public enum Scaling {
        Stretch,
        Uniform,
        UniformToFit,
        UniformToFill
    }

    /**
     * 뒤집기 축: X는 가로축(상하 뒤집기), Y는 세로축(좌우 뒤집기)입니다.
     */
    public enum Axis {
        X,
        Y
    }
}
