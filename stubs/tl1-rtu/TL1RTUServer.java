// Stand-in for the remote OTDR module (the RTU that TL1RTUClient drives over TCP with TL1
// commands). There is no instrument to reach, so this server speaks the client's protocol on
// 127.0.0.1: it keeps the measuring settings the client sets, derives its lists from them, runs
// averaged and live measurements, and answers GET-MEAS-SOR with a SOR file built here from the
// settings and a simulated fibre (no canned files). Channel 0 sees the fibre from end A, channel 1
// from end B. setLiveFibre(true), or --live-fibre on the command line, makes every start answer
// DENIED ER_SIGNAL.
//
//   java stubs/tl1-rtu/TL1RTUServer.java <port> [--live-fibre]
package tl1rtu;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public final class TL1RTUServer implements Closeable
{
	public static final String SID = "RTU-STUB-01";

	private static final double LIGHT_SPEED = 299792458.0; // m/s
	private static final String[] WAVELENGTHS = {"1310", "1550", "1625"};
	private static final String[] RANGES = {"0.5", "1", "2", "5", "10", "20", "40", "80"}; // km
	private static final double[] SAMPLE_PERIODS = {0.5, 1, 2.5, 5, 10, 20, 40, 80, 160}; // ns, one way
	private static final int[] PULSES = {5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000}; // ns
	private static final String[] TAVRS = {"00-05", "00-10", "00-15", "00-30", "01-00", "02-00", "03-00",
			"05-00", "10-00", "15-00", "30-00", "01-00-00"};
	private static final int STEP_MILLIS = 100;
	private static final int MIN_POINTS = 250;
	private static final int MAX_POINTS = 64000;

	// The simulated fibre, seen from end A: true group index, length, events.
	private static final double FIBRE_INDEX = 1.4680;
	private static final double FIBRE_LENGTH = 12000; // m
	private static final double[] EVENT_AT = {1200, 3500, 6850, 9100};         // m from end A
	private static final double[] EVENT_LOSS = {0.08, 0.45, 0.15, 0.30};       // dB
	private static final double[] EVENT_REFL = {Double.NaN, -45, Double.NaN, -50}; // dB, NaN for a splice
	private static final double FRONT_REFL = -40; // instrument port
	private static final double END_REFL = -14;   // open connector at the far end
	private static final double SATURATION = 0.1; // detector limit, as a fraction of the launched power
	private static final double NOISE_ONE_SHOT = 4e-9; // noise of a single acquisition, same unit

	private final ServerSocket serverSocket;
	private final List<Socket> clients = new ArrayList<>();
	private final Random random = new Random(4731);
	private volatile boolean liveFibre;
	private volatile int power = 12;

	// settings
	private String wl = "1550";
	private final Map<String, String> ri = new HashMap<>();
	private String lMax = "20";
	private double period = 5;
	private int pls = 1000;
	private int nAvr = 16384;
	private int tAvr = 180; // s
	private String bc = "-79.0";
	private String isTA = "OFF";
	private String isLP = "OFF";
	private String isHR = "OFF";
	private String isFl = "OFF";
	private int channel;
	// low enough for the app's analysis to report the simulated splices and connectors
	private int lossThreshold = 50;           // 0.001 dB
	private int reflectanceThreshold = 65000; // 0.001 dB, sign dropped
	private int endOfFiberThreshold = 3000;   // 0.001 dB

	// measurement
	private String runMode;      // AVER, LIVE or null
	private int runIterations;
	private int runStep;
	private long averages;       // averages in the current trace
	private int averagingTime;   // 0.1 s, 0 when averaging by count

	private TL1RTUServer(ServerSocket serverSocket)
	{
		this.serverSocket = serverSocket;
		ri.put("1310", "1.46750");
		ri.put("1550", "1.46800");
		ri.put("1625", "1.46850");
	}

	/** Listens on 127.0.0.1:port (0 picks a free port) and serves clients until closed. */
	public static TL1RTUServer start(int port) throws IOException
	{
		final TL1RTUServer server = new TL1RTUServer(new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1")));
		Thread acceptor = new Thread(server::acceptClients, "TL1RTUServer:" + server.getPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: java TL1RTUServer.java <port> [--live-fibre]");
			System.exit(2);
		}
		TL1RTUServer server = start(Integer.parseInt(args[0]));
		server.setLiveFibre(args.length > 1 && args[1].equals("--live-fibre"));
		System.out.println("TL1 RTU stand-in listening on 127.0.0.1:" + server.getPort());
		while (!server.serverSocket.isClosed())
		{
			try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
		}
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** While set, STRT-MEAS-ITER answers DENIED ER_SIGNAL (light on the fibre). */
	public void setLiveFibre(boolean liveFibre)
	{
		this.liveFibre = liveFibre;
	}

	/** Supply voltage reported by GET-DEV-POWER; the client warns at 3 or less. */
	public void setPower(int power)
	{
		this.power = power;
	}

	@Override
	public void close() throws IOException
	{
		serverSocket.close();
		synchronized (clients)
		{
			for (Socket s : clients)
				s.close();
			clients.clear();
		}
	}

	private void acceptClients()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				synchronized (clients)
				{
					clients.add(socket);
				}
				Thread t = new Thread(() -> serve(socket), "TL1RTUServer client");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder command = new StringBuilder();
			int b;
			while ((b = in.read()) != -1)
			{
				if (b != ';')
				{
					command.append((char) b);
					continue;
				}
				byte[] answer = answer(command.toString().trim());
				command.setLength(0);
				out.write(answer);
				out.flush();
			}
		}
		catch (IOException e)
		{
			// client gone
		}
		finally
		{
			synchronized (clients)
			{
				clients.remove(socket);
			}
			synchronized (this)
			{
				runMode = null;
			}
		}
	}

	// <VERB>:<SID>:<UID>:<ctag>:<data>, the data may hold ':' itself
	synchronized byte[] answer(String command)
	{
		String[] f = command.split(":", 5);
		String verb = f[0].toUpperCase(Locale.ROOT);
		String ctag = f.length > 3 ? f[3] : "";
		String data = f.length > 4 ? f[4] : "";
		try
		{
			if (verb.startsWith("GET-MEAS-PLS-"))
				return reply(ctag, "OK", list(verb.substring(13)));
			if (verb.startsWith("GET-MEAS-PRM-"))
				return reply(ctag, "OK", value(verb.substring(13)));
			if (verb.startsWith("SET-MEAS-PRM-"))
			{
				set(verb.substring(13), data.trim());
				return reply(ctag, "OK", "");
			}
			switch (verb)
			{
			case "ACT-USER":      return reply(ctag, "OK", "");
			case "GET-PROT-REV":  return reply(ctag, "OK", "16.01.01");
			case "GET-PROT-VER":  return reply(ctag, "OK", "TL1 1.0");
			case "GET-SOFT-NAME": return reply(ctag, "OK", "TL1RTUServer");
			case "GET-SOFT-VER":  return reply(ctag, "OK", "1.0.0");
			case "GET-FULL-VER":  return reply(ctag, "OK", "TL1RTUServer 1.0.0 stand-in");
			case "CONN-DEV-INIT": return reply(ctag, "OK", SID);
			case "GET-DEV-SERIAL": return reply(ctag, "OK", "SN-000001");
			case "GET-DEV-POWER": return reply(ctag, "OK", String.valueOf(power));
			case "SET-AUTO-PRM-LT": lossThreshold = thousandths(data); return reply(ctag, "OK", "");
			case "SET-AUTO-PRM-RT": reflectanceThreshold = thousandths(data); return reply(ctag, "OK", "");
			case "SET-AUTO-PRM-ET": endOfFiberThreshold = thousandths(data); return reply(ctag, "OK", "");
			case "STRT-MEAS-ITER": return startMeasurement(ctag, data.trim().toUpperCase(Locale.ROOT));
			case "STEP-MEAS-ITER": return step(ctag);
			case "STOP-MEAS-ITER": runMode = null; return reply(ctag, "OK", "");
			case "GET-MEAS-SOR":
			{
				if (averages == 0)
					averages = averagesPerSecond(); // nothing measured yet: one live frame
				byte[] sor = buildSor();
				byte[] head = reply(ctag, "OK", String.valueOf(sor.length));
				byte[] all = new byte[head.length + sor.length];
				System.arraycopy(head, 0, all, 0, head.length);
				System.arraycopy(sor, 0, all, head.length, sor.length);
				return all;
			}
			default:              return reply(ctag, "DENIED", "ER_COMMAND");
			}
		}
		catch (IllegalArgumentException e)
		{
			return reply(ctag, "DENIED", "ER_VALUE");
		}
	}

	private byte[] reply(String ctag, String type, String... values)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US);
		StringBuilder sb = new StringBuilder("\r\n\n   ").append(SID).append(' ').append(sdf.format(new Date()))
				.append("\r\nM  ").append(ctag).append(type.equals("DENIED") ? " DENY" : " COMPLD")
				.append("\r\n   ").append(type);
		for (String v : values)
			sb.append("\r\n   ").append(v);
		sb.append("\r\n;");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	// ---------------------------------------------------------------- settings

	private String[] list(String item)
	{
		switch (item)
		{
		case "WL":   return WAVELENGTHS.clone();
		case "LMAX": return RANGES.clone();
		case "RES":
		{
			List<String> l = new ArrayList<>();
			for (double p : allowedPeriods())
				l.add(resString(p));
			return l.toArray(new String[0]);
		}
		case "PLS":
		{
			List<String> l = new ArrayList<>();
			for (int p : allowedPulses())
				l.add(String.valueOf(p));
			return l.toArray(new String[0]);
		}
		case "NAVR":
		{
			List<String> l = new ArrayList<>();
			for (int n = 256; n <= maxAverages(); n *= 2)
				l.add(String.valueOf(n));
			return l.toArray(new String[0]);
		}
		case "TAVR": return TAVRS.clone();
		default:     throw new IllegalArgumentException(item);
		}
	}

	private String value(String item)
	{
		switch (item)
		{
		case "WL":    return wl;
		case "LMAX":  return lMax;
		case "RES":   return resString(period);
		case "PLS":   return String.valueOf(pls);
		case "NAVR":  return String.valueOf(nAvr);
		case "TAVR":  return tavrString(tAvr);
		case "BC":    return bc;
		case "RI":    return ri.get(wl);
		case "ISTA":  return isTA;
		case "ISLP":  return isLP;
		case "ISHR":  return isHR;
		case "ISFL":  return isFl;
		case "NUMCH": return "2";
		case "CURCH": return String.valueOf(channel);
		default:      throw new IllegalArgumentException(item);
		}
	}

	private void set(String item, String v)
	{
		switch (item)
		{
		case "WL":    wl = closest(WAVELENGTHS, number(v)); break;
		case "LMAX":  lMax = closest(RANGES, number(v)); break;
		case "RES":
		{
			double best = Double.MAX_VALUE;
			for (double p : allowedPeriods())
			{
				double d = Math.abs(Double.parseDouble(resString(p)) - number(v));
				if (d < best)
				{
					best = d;
					period = p;
				}
			}
			break;
		}
		case "PLS":   pls = Integer.parseInt(closest(list("PLS"), number(v))); break;
		case "NAVR":  nAvr = Integer.parseInt(closest(list("NAVR"), number(v))); break;
		case "TAVR":
		{
			int seconds = seconds(v);
			int best = Integer.MAX_VALUE;
			for (String t : TAVRS)
			{
				if (Math.abs(seconds(t) - seconds) < best)
				{
					best = Math.abs(seconds(t) - seconds);
					tAvr = seconds(t);
				}
			}
			break;
		}
		case "BC":    number(v); bc = v; break;
		case "RI":
			if (number(v) < 1 || number(v) > 2)
				throw new IllegalArgumentException(v);
			ri.put(wl, v);
			break;
		case "ISTA":  isTA = onOff(v); break;
		case "ISLP":  isLP = onOff(v); break;
		case "ISHR":  isHR = onOff(v); break;
		case "ISFL":  isFl = onOff(v); break;
		case "CURCH":
			if (!v.equals("0") && !v.equals("1"))
				throw new IllegalArgumentException(v);
			channel = Integer.parseInt(v);
			break;
		default:      throw new IllegalArgumentException(item);
		}
		keepValuesInLists();
	}

	// a change of range, index or wavelength changes the other lists: keep each value a member
	private void keepValuesInLists()
	{
		List<Double> periods = allowedPeriods();
		if (!periods.contains(period))
			period = periods.get(periods.get(0) > period ? 0 : periods.size() - 1);
		pls = Integer.parseInt(closest(list("PLS"), pls));
		nAvr = Integer.parseInt(closest(list("NAVR"), nAvr));
	}

	private double rangeMetres()
	{
		return Double.parseDouble(lMax) * 1000;
	}

	private double index()
	{
		return Double.parseDouble(ri.get(wl));
	}

	// distance between two samples as the instrument shows it, with the index set for the wavelength
	private double resMetres(double periodNs)
	{
		return periodNs * 1e-9 * LIGHT_SPEED / index();
	}

	private String resString(double periodNs)
	{
		return String.format(Locale.US, "%.2f", resMetres(periodNs));
	}

	private List<Double> allowedPeriods()
	{
		List<Double> l = new ArrayList<>();
		for (double p : SAMPLE_PERIODS)
		{
			double points = rangeMetres() / resMetres(p);
			if (points >= MIN_POINTS && points <= MAX_POINTS)
				l.add(p);
		}
		return l;
	}

	// pulses up to a quarter of a microsecond per km of range
	private List<Integer> allowedPulses()
	{
		List<Integer> l = new ArrayList<>();
		for (int p : PULSES)
			if (p <= Double.parseDouble(lMax) * 250)
				l.add(p);
		return l;
	}

	private int points()
	{
		return (int) Math.round(rangeMetres() / resMetres(period)) + 1;
	}

	// long traces leave less room for the sums
	private int maxAverages()
	{
		return points() <= 16000 ? 65536 : points() <= 32000 ? 32768 : 16384;
	}

	// acquisitions per second: one round trip over the range each, at most 20000
	private long averagesPerSecond()
	{
		return Math.min(20000, Math.round(LIGHT_SPEED / (2 * FIBRE_INDEX * rangeMetres())));
	}

	private static String closest(String[] entries, double x)
	{
		String result = entries[0];
		for (String e : entries)
			if (Math.abs(Double.parseDouble(e) - x) < Math.abs(Double.parseDouble(result) - x))
				result = e;
		return result;
	}

	private static double number(String v)
	{
		return Double.parseDouble(v); // NumberFormatException is an IllegalArgumentException
	}

	private static int thousandths(String v)
	{
		return (int) Math.round(Math.abs(number(v.trim())) * 1000);
	}

	private static String onOff(String v)
	{
		if (!v.equals("ON") && !v.equals("OFF"))
			throw new IllegalArgumentException(v);
		return v;
	}

	// mm-ss or HH-mm-ss
	private static int seconds(String v)
	{
		int s = 0;
		for (String part : v.split("-"))
			s = s * 60 + Integer.parseInt(part);
		return s;
	}

	private static String tavrString(int seconds)
	{
		if (seconds >= 3600)
			return String.format(Locale.US, "%02d-%02d-%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%02d-%02d", seconds / 60, seconds % 60);
	}

	// ---------------------------------------------------------------- measurement

	private byte[] startMeasurement(String ctag, String mode)
	{
		if (liveFibre)
			return reply(ctag, "DENIED", "ER_SIGNAL");
		if (!mode.equals("AVER") && !mode.equals("LIVE"))
			throw new IllegalArgumentException(mode);
		runMode = mode;
		runStep = 0;
		averages = 0;
		averagingTime = 0;
		if (mode.equals("LIVE"))
			runIterations = 0;
		else if (isTA.equals("ON"))
			runIterations = Math.max(2, Math.min(8, tAvr / 15));
		else
			runIterations = Math.max(2, Math.min(8, nAvr / 2048));
		return reply(ctag, "OK", String.valueOf(runIterations));
	}

	private byte[] step(String ctag)
	{
		if (runMode == null)
			return reply(ctag, "OK", String.valueOf(runStep));
		// a step takes its time, as averaging does: the client keeps only one trace waiting for
		// its UI thread and drops those that come sooner
		try { Thread.sleep(STEP_MILLIS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		runStep++;
		if (runMode.equals("LIVE"))
		{
			averages = averagesPerSecond(); // a live frame is one second of averaging
			return reply(ctag, "OK", String.valueOf(runStep));
		}
		if (isTA.equals("ON"))
		{
			averagingTime = tAvr * 10 * runStep / runIterations;
			averages = averagesPerSecond() * averagingTime / 10;
		}
		else
			averages = (long) nAvr * runStep / runIterations;
		if (runStep < runIterations)
			return reply(ctag, "OK", String.valueOf(runStep));
		runMode = null;
		return reply(ctag, "OK_LAST", String.valueOf(runStep));
	}

	private double attenuation() // dB/km
	{
		return wl.equals("1310") ? 0.34 : wl.equals("1550") ? 0.20 : 0.23;
	}

	private double fibreBackscatter() // dB for a 1 ns pulse
	{
		return wl.equals("1310") ? -79.0 : wl.equals("1550") ? -81.5 : -82.0;
	}

	/**
	 * The trace in dB, one value a sample: launched light weakened by the fibre and its events on
	 * the way there and back, backscatter and reflections spread over the pulse, a detector that
	 * saturates and lags (less with HR), noise that falls with the square root of the averages
	 * (less again with the filter), 5*log10 of the detected power below the saturation level.
	 */
	double[] simulateTrace()
	{
		int n = points();
		double trueStep = period * 1e-9 * LIGHT_SPEED / FIBRE_INDEX; // m of fibre a sample
		double launched = isLP.equals("ON") ? 0.25 : 1;
		double backscatter = Math.pow(10, fibreBackscatter() / 10) * 2 * period; // a sample's share
		double[] at = new double[EVENT_AT.length];
		double[] refl = new double[EVENT_AT.length];
		double[] loss = new double[EVENT_AT.length];
		for (int e = 0; e < at.length; e++)
		{
			int k = channel == 0 ? e : at.length - 1 - e; // from end B the same events, mirrored
			at[e] = channel == 0 ? EVENT_AT[k] : FIBRE_LENGTH - EVENT_AT[k];
			refl[e] = EVENT_REFL[k];
			loss[e] = EVENT_LOSS[k];
		}

		double[] impulse = new double[n];
		impulse[0] += launched * Math.pow(10, FRONT_REFL / 10);
		double eventLoss = 0;
		int e = 0;
		for (int i = 0; i < n; i++)
		{
			double x = i * trueStep;
			while (e < at.length && at[e] <= x)
			{
				double here = launched * Math.pow(10, -(attenuation() * at[e] / 1000 + eventLoss) / 5);
				if (!Double.isNaN(refl[e]))
					impulse[i] += here * Math.pow(10, refl[e] / 10);
				eventLoss += loss[e];
				e++;
			}
			double transmitted = launched * Math.pow(10, -(attenuation() * x / 1000 + eventLoss) / 5);
			if (x <= FIBRE_LENGTH)
				impulse[i] += transmitted * backscatter;
			if (x <= FIBRE_LENGTH && x + trueStep > FIBRE_LENGTH)
				impulse[i] += transmitted * Math.pow(10, END_REFL / 10);
		}

		// the pulse: each sample sees the light sent back over one pulse length
		int width = (int) Math.max(1, Math.round(pls / (2 * period)));
		double[] power = new double[n];
		double sum = 0;
		for (int i = 0; i < n; i++)
		{
			sum += impulse[i];
			if (i >= width)
				sum -= impulse[i - width];
			power[i] = Math.max(0, sum);
		}
		// the detector
		double lag = Math.exp(-2 * period / (isHR.equals("ON") ? 2.0 : 10.0));
		double sigma = NOISE_ONE_SHOT / Math.sqrt(Math.max(1, averages));
		double level = 0;
		for (int i = 0; i < n; i++)
		{
			level = level * lag + Math.min(SATURATION, power[i]) * (1 - lag);
			power[i] = level + sigma * random.nextGaussian();
		}
		if (isFl.equals("ON"))
		{
			double[] filtered = new double[n];
			for (int i = 0; i < n; i++)
			{
				double s = 0;
				int c = 0;
				for (int j = Math.max(0, i - 2); j <= Math.min(n - 1, i + 2); j++, c++)
					s += power[j];
				filtered[i] = s / c;
			}
			power = filtered;
		}
		double[] dB = new double[n];
		for (int i = 0; i < n; i++)
			dB[i] = Math.max(0, Math.min(65.535, -5 * Math.log10(Math.abs(power[i]) / SATURATION)));
		return dB;
	}

	// ---------------------------------------------------------------- SOR file

	/** Little-endian SOR field writer. */
	private static final class Block extends ByteArrayOutputStream
	{
		Block string(String s)
		{
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			write(b, 0, b.length);
			write(0);
			return this;
		}

		Block chars(String s) // fixed length, no terminator
		{
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			write(b, 0, b.length);
			return this;
		}

		Block int16(int v)
		{
			write(v & 0xFF);
			write((v >> 8) & 0xFF);
			return this;
		}

		Block int32(long v)
		{
			int16((int) (v & 0xFFFF));
			return int16((int) ((v >> 16) & 0xFFFF));
		}
	}

	/**
	 * GenParams, SupParams, FxdParams, DataPts and Cksum behind a Map, as SorFile reads them; the
	 * last two bytes hold the CRC-16/CCITT of all before them, low byte first. No KeyEvents: the
	 * app analyses the trace itself.
	 */
	byte[] buildSor()
	{
		double[] trace = simulateTrace();
		int n = trace.length;
		int groupIndex = (int) Math.round(index() * 100000);
		int spacing = (int) Math.round(period * 10 * 10000); // 100 ps units for 10000 points
		long now = System.currentTimeMillis();

		List<String> ids = new ArrayList<>();
		List<byte[]> blocks = new ArrayList<>();

		ids.add("GenParams");
		blocks.add(new Block().string("GenParams").chars("EN")
				.string("STUB CABLE").string(channel == 0 ? "A-B" : "B-A")
				.int16(652).int16(Integer.parseInt(wl))
				.string(channel == 0 ? "A" : "B").string(channel == 0 ? "B" : "A")
				.string("").chars("BC").int32(0).int32(0).string("").string("").toByteArray());

		ids.add("SupParams");
		blocks.add(new Block().string("SupParams").string("STUB").string("TL1RTUServer").string("SN-000001")
				.string("STUB-OTDR").string("M-000001").string("1.0.0").string("").toByteArray());

		ids.add("FxdParams");
		blocks.add(new Block().string("FxdParams")
				.int32((now + TimeZone.getDefault().getOffset(now)) / 1000) // local time, as the app stamps
				.chars("km").int16(Integer.parseInt(wl))
				.int32(0).int32(0)                 // acquisition offset: the first point is the port
				.int16(1).int16(pls).int32(spacing).int32(n)
				.int32(groupIndex)
				.int16((int) Math.round(-Double.parseDouble(bc) * 10))
				.int32(averages).int16(averagingTime)
				.int32(Math.round((n - 1) * period * 10)) // acquisition range, 100 ps
				.int32(Math.round(Double.parseDouble(lMax) * 10))
				.int32(0)                          // front panel offset
				.int16(65535).int16(1000)          // noise floor: not given
				.int16(0)                          // power offset of the first point
				.int16(lossThreshold).int16(reflectanceThreshold).int16(endOfFiberThreshold)
				.chars("ST").int32(0).int32(0).int32(0).int32(0).toByteArray());

		ids.add("DataPts");
		Block data = new Block().string("DataPts").int32(n).int16(1).int32(n).int16(1000);
		for (double v : trace)
			data.int16((int) Math.round(v * 1000));
		blocks.add(data.toByteArray());

		ids.add("Cksum");
		blocks.add(new Block().string("Cksum").int16(0).toByteArray());

		int mapSize = 4 + 2 + 4 + 2;
		for (String id : ids)
			mapSize += id.length() + 1 + 2 + 4;
		Block file = new Block().string("Map").int16(200).int32(mapSize).int16(ids.size() + 1);
		for (int i = 0; i < ids.size(); i++)
			file.string(ids.get(i)).int16(200).int32(blocks.get(i).length);
		for (byte[] b : blocks)
			file.write(b, 0, b.length);
		byte[] sor = file.toByteArray();
		int crc = crc16(sor, sor.length - 2);
		sor[sor.length - 2] = (byte) crc;
		sor[sor.length - 1] = (byte) (crc >> 8);
		return sor;
	}

	// CRC-16/CCITT-FALSE: polynomial 0x1021, start 0xFFFF, no reflection, no final xor
	static int crc16(byte[] buffer, int length)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++)
		{
			crc ^= (buffer[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}
}
