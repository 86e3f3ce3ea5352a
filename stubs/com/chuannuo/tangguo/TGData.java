package com.chuannuo.tangguo;

/**
 * Stand-in for the TangGuo offer wall SDK (not served): an uploaded-image record, named only as
 * the element type of TangGuoWallListener.onUploadImgs.
 */
public class TGData {
}
