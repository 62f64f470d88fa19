package kd.imc.sim.common.helper.allele;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in: the fully electronic invoices' file helper; reads a stream to its bytes. */
public class AllEleInvoiceFileHelper {
    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
