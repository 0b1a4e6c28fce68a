package app.session

import java.util.concurrent.TimeUnit

/**
 * Each invoke builds a new client with three 30000 ms (30 s) settings.
 */
internal object HttpClientFactory : () -> oi.a0_2 {
    override fun invoke(): oi.a0_2 = oi.a0_2.a_2()
        .f(30000L, TimeUnit.MILLISECONDS)
        .Z(30000L, TimeUnit.MILLISECONDS)
        .V(30000L, TimeUnit.MILLISECONDS)
        .c()
}
