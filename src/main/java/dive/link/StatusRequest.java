package dive.link;

/** A peer request (status 2) parsed by DeviceInfoCommand. */
public class StatusRequest {
}
