/*
 * Holds the immutable result of a server call, built only through three factories that decide
 * which fields carry meaning. A connection failure has code 0 and null data, an error has a code
 * and data, and a success has data with code 0.
 */
package pt.cytafen.core.ggutils.server;

public class GGAsyncTaskResult {
  public enum RESPONSE_STATUS {
    SUCCESS,
    ERROR,
    ERROR_NO_CONECTION
  }

  private RESPONSE_STATUS status;

  /**
   * This is 0 for both success and connection-error results, so 0 alone does not mean success;
   * check getStatus.
   */
  private int errorCode;

  private String data;

  private GGAsyncTaskResult(RESPONSE_STATUS status, int errorCode, String data) {
    this.status = status;
    this.errorCode = errorCode;
    this.data = data;
  }

  public static GGAsyncTaskResult newConnErrorResponse() {
    return new GGAsyncTaskResult(RESPONSE_STATUS.ERROR_NO_CONECTION, 0, null);
  }

  public static GGAsyncTaskResult newErrorResponse(int errorCode, String data) {
    return new GGAsyncTaskResult(RESPONSE_STATUS.ERROR, errorCode, data);
  }

  public static GGAsyncTaskResult newSuccessResponse(String data) {
    return new GGAsyncTaskResult(RESPONSE_STATUS.SUCCESS, 0, data);
  }

  public RESPONSE_STATUS getStatus() {
    return status;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getData() {
    return data;
  }

  @Override
  public String toString() {
    return "GGAsyncTaskResult{" +
        "status=" + status +
        ", errorCode=" + errorCode +
        ", data='" + data + '\'' +
        '}';
  }
}
