import java.io.DataInputStream;
import java.io.IOException;

/** A zone that pushes the ball away; the same record as PullZone. */
final class PushZone extends PullZone {
    PushZone(DataInputStream in) throws IOException {
        super(in);
    }
}
