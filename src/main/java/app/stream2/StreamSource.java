/*
 * Per-request stream contract: the servlet calls prepareResponse, then getResponseCode, and
 * writeBody only when a body is wanted.
 */
package app.stream2;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface StreamSource {
    void writeBody(HttpServletRequest request, HttpServletResponse response, OutputStream os);
    int getResponseCode();
    void prepareResponse(HttpServletRequest request, HttpServletResponse response);
}
