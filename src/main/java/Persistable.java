/*
 * A contract for objects stored under a file name; read must follow write's field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {

    public abstract String getFileName();

    public abstract void write(DataOutputStream output) throws IOException;

    public abstract void read(DataInputStream input) throws IOException;
}
