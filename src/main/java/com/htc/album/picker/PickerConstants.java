/*
 * Integer codes for picker operations, with -1 meaning no operation.
 */
package com.htc.album.picker;

public class PickerConstants
{
    public static int PICKER_OPERATION_NONE = -1;
    public static int PICKER_OPERATION_EDIT_DATE = 2000;
}
