/*
 * Lists the width-to-height ratios treated as panoramic video and looks them up by exact double
 * equality.
 */
package com.weltarex.plugins;

/**
 * 全景视频类型
 */
public enum PanoramaTypeEnum {
    /**
     * Ratios are stored to two decimals to match SdPlugin's truncation. For example, a 3600x1920
     * video gives 1.875, which is cut to 1.87 and matches PANO_1_87.
     */
    PANO_2("比例2",2.0),PANO_1("宽高比1", 1.0),PANO_1_87("比例1.875", 1.87);

    public String name;
    private double scale; //比例

    private PanoramaTypeEnum(String name, double scale){
        this.name = name;
        this.scale = scale;
    }
    /**
     * 根据比例获取全景类型名称
     * @param index
     * @return
     */
    public static String getName(double index){
        for (PanoramaTypeEnum c: PanoramaTypeEnum.values()) {
            if(c.getScale() == index)
                return c.name;
        }
        // null means the ratio is not one of the listed types.
        return null;
    }

    /**
     * 判断比例是否属于全景类型
     * @param scale
     * @return
     */
    public static boolean isHas(double scale){
        for (PanoramaTypeEnum s: values()) {
            if(scale == s.getScale()){
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

}
