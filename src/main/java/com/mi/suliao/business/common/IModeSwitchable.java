package com.mi.suliao.business.common;

/**
 * Lets a touch handler ask, at touch down, whether a mode switch was pressed.
 */
public interface IModeSwitchable {

    /**
     * @return true  -> 检测到按到了切换模式的按钮
     *          false -> else
     */
    public boolean onTouchDown();

}
