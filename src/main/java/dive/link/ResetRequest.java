package dive.link;

/** A peer request (status 1) parsed by DeviceInfoCommand. */
public class ResetRequest {
}
