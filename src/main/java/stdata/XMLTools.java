/*
 * Builds a type string from a data type and a field type: FLOAT with VECTOR2D_FIELD gives
 * "float-vector-field-2d", and STRING with SCALAR gives "str".
 */
package stdata;

public class XMLTools {
  public static String dataAndFieldToString(DataType data, FieldType field) {
    String outstr = "";

    // Data Type
    if (data == DataType.FLOAT)
      outstr += "float";
    else if (data == DataType.STRING)
      outstr += "str";
    else
      assert (false);

    // Field type
    if (field != FieldType.SCALAR) {
      // SCALAR adds no suffix, and neither does any field type not listed here.
      if (field == FieldType.ARRAY) {
        outstr += "-array";
      }
      else if (field == FieldType.SCALAR_FIELD) {
        outstr += "-field";
      }
      else if (field == FieldType.VECTOR2D_FIELD) {
        outstr += "-vector-field-2d";
      }
      else if (field == FieldType.VECTOR3D_FIELD) {
        outstr += "-vector-field-3d";
      }
    }
    return outstr;
  }
}
