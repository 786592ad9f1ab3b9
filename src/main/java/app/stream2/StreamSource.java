package app.stream2;

import java.io.OutputStream;

import jb.c_2;
import jb.e_2;

public interface StreamSource {
    void writeBody(c_2 request, e_2 response, OutputStream os);
    int getResponseCode();
    void prepareResponse(c_2 request, e_2 response);
}
