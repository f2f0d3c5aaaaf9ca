package transport;

/**
 * The service that sends events through their backends; the scheduler logs under its name.
 */
public interface TransportService {
}
