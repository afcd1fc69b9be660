package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Joins a ScannerStandIn to the host's serial port through a pty pair made by socat: the host
 * opens hostPort, the stand-in the other end. close ends socat by its process id.
 */
public class SerialLink implements ScannerStandIn.Link
{
	private final Process socat;
	private final FileOutputStream out;
	private final Thread reader;

	public SerialLink(ScannerStandIn scanner, String hostPort) throws IOException, InterruptedException
	{
		File host = new File(hostPort);
		File standIn = new File(hostPort + "-standin");
		host.delete();
		standIn.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + standIn)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !(host.exists() && standIn.exists()); i++)
			Thread.sleep(50);
		if (!standIn.exists())
			throw new IOException("socat made no pty pair");

		FileInputStream in = new FileInputStream(standIn);
		out = new FileOutputStream(standIn);
		scanner.setLink(this);
		reader = new Thread(() -> {
			byte[] buffer = new byte[512];
			try
			{
				int n;
				while ((n = in.read(buffer)) > 0)
					scanner.receive(buffer, n);
			}
			catch (IOException e)
			{
				// socat ended
			}
		}, "SerialLink");
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public synchronized void send(byte[] data)
	{
		try
		{
			out.write(data);
			out.flush();
		}
		catch (IOException e)
		{
			// socat ended
		}
	}

	@Override
	public void disconnect()
	{
	}

	@Override
	public void reboot()
	{
	}

	public void close() throws InterruptedException
	{
		ProcessHandle.of(socat.pid()).ifPresent(ProcessHandle::destroy);
		socat.waitFor();
		try
		{
			out.close();
		}
		catch (IOException e)
		{
		}
	}
}
