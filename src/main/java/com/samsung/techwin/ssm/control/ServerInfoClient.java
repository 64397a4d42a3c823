/*
 * Looks up a server address for a user ID over a line-based text protocol. requestServerInfo
 * resolves the directory host on a daemon thread, waiting at most 15 seconds, then connects over
 * TCP. It sends a request naming the user ID and reads reply lines until a blank line or the end
 * of the stream. The first reply line sets the result code, and an "IP" header sets the address
 * that getServerIp returns afterwards. Each call opens and closes its own socket and streams.
 */
package com.samsung.techwin.ssm.control;

import android.util.Log;

import app.util.SettingsStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ServerInfoClient {

	private Socket socket = null;
	private BufferedWriter writer = null;
	private BufferedReader reader = null;
	private PrintWriter printer = null;

	private String userId = "";
	private String serverIp = "";
	/** 0: success, 2: ID not registered, 3: failure */
	private int resultCode = 3;

	public ServerInfoClient(String userId) {
		this.userId = userId;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int requestServerInfo() {
		// Reset to failure first, so an exception thrown before the status line is read returns 3.
		resultCode = 3;

		try {
			//DNS Resolve Timeout을 방지하기 위해, 타임아웃을 작용할 수 있도록 변경
			Future<InetAddress> addressFromServer = HostResolver.getInstance().resolveAsync(SettingsStore.getDdnsHost("www.directory-server.example"));
			// A lookup that takes longer than 15 seconds throws TimeoutException, which the
			// generic catch handles, so the call returns 3.
			InetAddress address = addressFromServer.get(15000, TimeUnit.MILLISECONDS);
			SocketAddress socketAddress = new InetSocketAddress(address.getHostAddress(), SettingsStore.getDdnsPort(7016));

			socket = new Socket();
			socket.setSoTimeout(15000);
			socket.connect(socketAddress, 15000);
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "EUC-KR"));
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "EUC-KR"));
			printer = new PrintWriter(writer, true);

			// Each %n becomes the platform line separator, so the request ends with an empty line;
			// println then adds one more separator.
			String request = String.format(
					"DIRGETSVRINFO BMSP/0.3%n"
							+ "ID:%s%n"
							+ "%n",
					userId
			);
			String result = "[setRedirection] Request : " + request.replaceAll("%n", " ");
			printer.println(request);

			StringBuilder builder = new StringBuilder();
			boolean isFirstTime = true;

			while (true) {
				String line = reader.readLine();
				// An empty line ends the headers. A null line means the server closed the stream;
				// "".equals(null) is false, so null reaches the inner check.
				if (!"".equals(line)) {
					if (line == null) {
						break;
					}
					builder.append(line).append(" ");

					if (isFirstTime) {
						isFirstTime = false;
						// The status line splits into at most three parts. A line with fewer than
						// two spaces throws ArrayIndexOutOfBoundsException, which the generic
						// catch handles, leaving the result at 3.
						String[] resultLine = line.split(" ", 3);
						if (resultLine[2].endsWith("OK")) {
							resultCode = 0;
						} else if (resultLine[2].endsWith("No ID Exist")) {
							resultCode = 2;
							break;
						} else {
							resultCode = 3;
							break;
						}
					}
					if (!isFirstTime) {
						String[] splitLine = line.split(": ", 2);
						if ("IP".equals(splitLine[0])) {
							serverIp = splitLine[1];
						} else if ("WEB_PORT".equals(splitLine[0])) {
							// port values are parsed but not kept
							Integer.valueOf(splitLine[1]);
						} else if ("STREAM_PORT".equals(splitLine[0])) {
							Integer.valueOf(splitLine[1]);
						}
					}
				} else {
					break;
				}
			}

			result = "[setRedirection] Response : " + builder.toString();
		} catch (UnknownHostException e) {
			Log.getStackTraceString(e);
		} catch (IOException e) {
			Log.getStackTraceString(e);
		}catch (Exception e) {
			Log.getStackTraceString(e);
		} finally {
			try {
				if (printer != null) printer.close();
				if (reader != null) reader.close();
				if (writer != null) writer.close();
				if (socket != null) socket.close();
			} catch (Exception e) {
				Log.getStackTraceString(e);
			}
		}

		return resultCode;
	}

	private static class HostResolver {
		private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			}
		});

        static HostResolver getInstance()
        {
            // Each call makes a new resolver with its own single-thread executor.
            return new HostResolver();
        }

		Future<InetAddress> resolveAsync(final String host) {
			FutureTask<InetAddress> task = new FutureTask<InetAddress>(new Callable<InetAddress>() {
				@Override
				public InetAddress call() throws UnknownHostException {
					return InetAddress.getByName(host);
				}
			});
			executor.execute(task);
			// shutdown still lets the queued task run but accepts no further work, so each
			// executor performs exactly one lookup.
			executor.shutdown();
			return task;
		}
	}
}
