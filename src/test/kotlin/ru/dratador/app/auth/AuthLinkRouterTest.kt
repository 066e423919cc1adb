/*
 * Pins down how AuthLinkRouter turns verify and join links into AuthLinkCommand values and which
 * links it turns into null. It also checks that a router instance hands out each accepted link
 * once. The static parse is given the expected host on each call, while an instance receives it at
 * construction.
 */
package ru.dratador.app.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthLinkRouterTest {
    private val host = "links.example"

    @Test
    fun verifyAndInviteLinksBecomeCommands() {
        assertEquals(
            AuthLinkCommand.VerifyEmail("c1", "t 1"),
            AuthLinkRouter.parse("https://$host/auth/verify?challenge=c1&token=t%201", host),
        )
        // A join link is accepted both in the dratador scheme and as https on the expected host,
        // and a lowercase code comes back upper-cased.
        assertEquals(AuthLinkCommand.JoinChild("AB12CD34"), AuthLinkRouter.parse("dratador://join?code=ab12cd34", host))
        assertEquals(AuthLinkCommand.JoinChild("AB12CD34"), AuthLinkRouter.parse("https://$host/join?code=AB12CD34", host))
    }

    @Test
    fun foreignHostsExtraKeysAndBadCodesAreRejected() {
        assertNull(AuthLinkRouter.parse("https://other.example/join?code=AB12CD34", host))
        assertNull(AuthLinkRouter.parse("https://$host/join?code=AB12CD34&x=1", host))
        assertNull(AuthLinkRouter.parse("https://$host/join?code=AB12", host))
        assertNull(AuthLinkRouter.parse("https://$host/join?code=AB12CD34&code=AB12CD35", host))
        assertNull(AuthLinkRouter.parse("https://$host/auth/verify?challenge=&token=t", host))
    }

    @Test
    fun theSameLinkIsTakenOnce() {
        val router = AuthLinkRouter(host)
        assertTrue(router.accept("dratador://join?code=AB12CD34"))
        assertEquals(AuthLinkCommand.JoinChild("AB12CD34"), router.take())
        assertNull(router.take())
        // Once take() has emptied the router, accepting the identical link again returns false, so
        // a repeated intent yields no second command.
        assertFalse(router.accept("dratador://join?code=AB12CD34"))
    }
}
