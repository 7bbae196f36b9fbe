package zalsalin.truebar.client.model;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 *
 * @param key       uuid of the lock in.
 * @param expiresAt expiration time of the lock in.
 */
public record LockIn(UUID key, ZonedDateTime expiresAt) {

}
