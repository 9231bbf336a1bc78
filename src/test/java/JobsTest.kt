/*
 * Runs the program's entry points and trading classes against a local Exchange server, then checks
 * what they print, the balances the Exchange ends with and the property values they leave. start
 * stops any earlier server and serves the given trades and balances. It also points the
 * binance.api and binance.stream properties at that server and sends System.out into a buffer that
 * printed reads. stop restores the console and shuts the server. The Exchange sends a subscribed
 * trade about every 200 ms, so tests that follow ticks poll with waitFor instead of asserting at
 * once.
 */
import com.njkim.reactivecrypto.core.ExchangeClientFactory
import com.njkim.reactivecrypto.core.common.model.ExchangeVendor
import com.njkim.reactivecrypto.core.common.model.currency.Currency
import com.njkim.reactivecrypto.core.common.model.currency.CurrencyPair
import exchange.Exchange
import io.ktor.server.engine.EmbeddedServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.math.BigDecimal
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.dralavio.crypto.Simulator
import org.dralavio.crypto.TradingPair
import org.dralavio.crypto.mainReactor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.dralavio.crypto.main as dipsMain

/**
 * Each job runs against the stand-in exchange, started here on a free port with trades and balances of its own.
 */
class JobsTest {
    private val out = ByteArrayOutputStream()
    private val stdout = System.out
    private lateinit var exchange: Exchange
    private lateinit var server: EmbeddedServer<*, *>

    private fun start(trades: String, vararg balances: String) {
        // Lets start run twice in one test; the lateinit check keeps the first call from reading
        // an unset server.
        if (::server.isInitialized) server.stop(0, 0)
        // Port 0 makes the OS pick a free port, and the socket is closed at once so the Exchange
        // can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // PrivateHttpClient and BinanceWebsocketClient read these properties when they are built,
        // so these must be set before the code under test makes its clients.
        System.setProperty("binance.api", "http://localhost:$port")
        System.setProperty("binance.stream", "ws://localhost:$port")
        exchange = Exchange(trades.lines(), balances.toList())
        server = exchange.start(port)
        System.setOut(PrintStream(out, true))
    }

    private fun printed() = out.toString()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; printed:\n${printed()}" }
            Thread.sleep(50)
        }
    }

    @AfterEach
    fun stop() {
        System.setOut(stdout)
        server.stop(0, 0)
    }

    @Test
    fun `main prints the account's balances`() {
        start("", "USDT=1000", "BTC=0.5")
        main()
        assertTrue("Balance(currency=USDT, availableBalance=1000.00000000)" in printed())
        assertTrue("Balance(currency=BTC, availableBalance=0.50000000)" in printed())
    }

    @Test
    fun `websocketTickDataExample prints the BTC-USDT ticks as they come`() {
        start("BTC USDT 20000.5 0.01\nSUSHI USDT 1.5 10\nBTC USDT 20001 0.02")
        websocketTickDataExample()
        waitFor { "new tick data TickData(price=20001.00000000, quantity=0.02000000" in printed() }
        assertTrue("new tick data TickData(price=20000.50000000, quantity=0.01000000, " +
            "currencyPair=CurrencyPair(baseCurrency=BTC, quoteCurrency=USDT), exchangeVendor=BINANCE)" in printed())
        assertFalse("SUSHI" in printed())
    }

    @Test
    fun `test prints the first BTC-USDT tick and its vendor`() {
        start("SUSHI USDT 1.5 10\nBTC USDT 20000.5 0.01\nBTC USDT 20001 0.02")
        test()
        // Compared right after test() returns, with no wait, so the tick and then its vendor must
        // already be printed by then, with no line break between them.
        assertEquals("TickData(price=20000.50000000, quantity=0.01000000, " +
            "currencyPair=CurrencyPair(baseCurrency=BTC, quoteCurrency=USDT), exchangeVendor=BINANCE)BINANCE", printed())
    }

    @Test
    fun `httpLimitOrderExample places the limit buy, or throws the exchange's refusal`() {
        // The two runs differ by one KRW, so the order must cost more than 99999999 and at most
        // 100000000. Exchange refuses when the balance is below the cost. It also needs this trade
        // line, or it refuses the symbol.
        start("BTC KRW 30000000 0.002", "KRW=100000000")
        httpLimitOrderExample()
        assertEquals("OrderPlaceResult(orderId=1)", printed().trim())

        start("BTC KRW 30000000 0.002", "KRW=99999999")
        // Exchange answers the refusal with status 400 and its msg, and PrivateHttpClient turns
        // that into an IllegalStateException that this job lets through.
        val refusal = assertThrows<IllegalStateException> { httpLimitOrderExample() }
        assertEquals("Account has insufficient balance for requested action.", refusal.message)
    }

    @Test
    fun `Dips main prints the raw SUSHI-USDT trade messages`() {
        start("SUSHI USDT 1.5 10\nBTC USDT 20000.5 0.01\nSUSHI USDT 1.48 25")
        // Runs on a daemon thread so the test goes on without waiting for it.
        thread(isDaemon = true) { dipsMain() }
        waitFor { "\"p\":\"1.48000000\"" in printed() }
        assertTrue("""{"stream":"sushiusdt@trade","data":{"e":"trade","s":"SUSHIUSDT","t":0,"p":"1.50000000","q":"10.00000000"""" in printed())
        assertFalse("BTCUSDT" in printed())
    }

    @Test
    fun `mainReactor prints the balance and the order, and its trading pair buys on the first tick`() {
        start("SUSHI USDT 1.5 10\nSUSHI USDT 1.6 5", "USDT=1000")
        mainReactor()
        // With 1000 USDT the buy spends 1000 / 25 = 40 USDT, and 40 / 1.5 = 26.66666667 SUSHI at
        // the first tick's price.
        waitFor { "Order(orderVolume=26.66666667)" in printed() }
        assertTrue("Balance(currency=USDT, availableBalance=1000.00000000)" in printed())
        assertTrue("OrderPlaceResult(orderId=1)\nOrder(orderVolume=0.90000000)" in printed())
        assertTrue("Buying 26.66666667 SUSHI for 40.00000000 USDT" in printed())
        // SUSHI ends at the 0.9 executed by order 1 plus the 26.66666667 bought, 27.56666667;
        // compareTo ignores scale, which BigDecimal equality would not.
        assertEquals(0, BigDecimal("27.56666667").compareTo(exchange.balances["SUSHI"]))
    }

    @Test
    fun `TradingPair buys max over 25 on the first tick, then moves last, low and high outward`() {
        // 1000 / 25 = 40 USDT buys 40 / 20000 = 0.002 BTC at the first price, and the next three
        // trades set low 19000, high 21000 and last 20500.
        start("BTC USDT 20000 1\nBTC USDT 19000 1\nBTC USDT 21000 1\nBTC USDT 20500 1", "USDT=1000")
        val pair = TradingPair(CurrencyPair(Currency.BTC, Currency.USDT), BigDecimal("1000.000000"))
        pair.subscribe(ExchangeClientFactory.http(ExchangeVendor.BINANCE).privateApi("key", "secret"),
            ExchangeClientFactory.publicWebsocket(ExchangeVendor.BINANCE))
        waitFor { pair.last.value == 20500.0 }
        assertEquals(listOf(20000.0, 19000.0, 21000.0, 0.002),
            listOf(pair.start.value, pair.low.value, pair.high.value, pair.purchased.value))
        // assertEquals on BigDecimal checks scale too, so the ordered quantity must carry six
        // decimals; Exchange stores a new asset's bought quantity as it came.
        assertEquals(BigDecimal("0.002000"), exchange.balances["BTC"])
    }

    @Test
    fun `Simulator buys on a fall over twice the fee, then sells on a rise over it`() {
        // 100 to 99.8 is a 0.2% fall, over twice the 0.075% fee used below (0.15%), and 99.8 back
        // to 100 is about a 0.2% rise, over 0.075%.
        start("BTC USDT 100 1\nBTC USDT 99.8 1\nBTC USDT 100 1")
        val simulator = Simulator()
        simulator.run()
        simulator.listen()
        waitFor { "Sold at 100.0 " in printed() }
        assertTrue("Purchased at 99.8 " in printed())
        // Both trades are 70 units, so gains are (100 - 99.8) × 70 = 14 and fees are 5.2395 + 5.25
        // = 10.4895, compared as doubles within 1e-9.
        assertEquals(100 * 70 - 99.8 * 70, simulator.gains.value, 1e-9)
        assertEquals(99.8 * 70 * 0.00075 + 100 * 70 * 0.00075, simulator.fees.value, 1e-9)
        assertTrue(simulator.purchased.value.isNaN())
    }

    @Test
    fun `Simulator starts holding nothing, and neither sells while nothing is held nor buys while it holds`() {
        // The rise to 101 can't sell while nothing is held, and the fall to 99, about 2%, buys.
        // The fall to 98 would qualify again, but nothing more is bought while holding.
        start("BTC USDT 100 1\nBTC USDT 101 1\nBTC USDT 99 1\nBTC USDT 98 1")
        val simulator = Simulator()
        simulator.run()
        simulator.listen()
        waitFor { simulator.last.value == 98.0 }
        assertFalse("Sold" in printed())
        // Splitting on the phrase gives one more piece than it has occurrences.
        assertEquals(1, printed().split("Purchased at").size - 1)
        assertEquals(99.0, simulator.purchased.value)
    }
}
