/*
 * Checks that the factory from NamedThreadFactoryBuilder numbers threads from 0 through the %d in
 * its format and marks them as daemons. It also checks that a format String.format cannot use is
 * rejected by setNameFormat itself, before build is ever called.
 */
package util.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.IllegalFormatException;
import java.util.concurrent.ThreadFactory;

import org.junit.Test;

public class NamedThreadFactoryBuilderTest {

  @Test
  public void threadsGetNumberedNamesAndTheDaemonFlag() {
    ThreadFactory factory =
        new NamedThreadFactoryBuilder().setNameFormat("sender-%d").setDaemon(true).build();
    Thread first = factory.newThread(() -> { });
    Thread second = factory.newThread(() -> { });

    assertEquals("sender-0", first.getName());
    assertEquals("sender-1", second.getName());
    assertTrue(first.isDaemon() && second.isDaemon());
  }

  @Test(expected = IllegalFormatException.class)
  public void invalidNameFormatIsRejected() {
    new NamedThreadFactoryBuilder().setNameFormat("sender-%q");
  }
}
