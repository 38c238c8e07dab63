package co.ixmelix.bigchat.bigchat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void servers() {
        Host.freshServers();
    }

    @Test
    public void freshInstallReachesTheTerms() {
        Host host = new Host();
        host.launch(LogoActivity.class, null);
        host.settle();
        assertEquals(RegisterTOAActivity.class, host.top().getClass());
    }

    @Test
    public void signedInReachesTheRoomList() {
        Host.signIn("85212345678");
        Host host = new Host();
        host.launch(LogoActivity.class, null);
        host.settle();
        assertEquals(ChatRoomListActivity.class, host.top().getClass());
    }
}
