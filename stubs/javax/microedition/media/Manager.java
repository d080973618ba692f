// Stand-in for the handset's audio player, which MicroEmulator lacks: it fetches a WAV over http
// and plays it silently for its length, then tells its listeners the media has ended.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {
	/**
	 * The protocol argument is ignored and one fixed type always comes back, unlike the MMAPI
	 * Manager, whose list depends on the protocol and covers all protocols when it is null.
	 */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/x-wav" };
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		HttpConnection connection = (HttpConnection) Connector.open(locator);
		try {
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new MediaException(connection.getResponseMessage());
			}
			AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(connection.openInputStream()));
			long length = (long) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
			audio.close();
			return new SilentPlayer(connection.getType(), length);
		} catch (UnsupportedAudioFileException e) {
			throw new MediaException(e.getMessage());
		} finally {
			connection.close();
		}
	}

	static class SilentPlayer extends BasicPlayer {
		private final String contentType;
		private final long length;

		SilentPlayer(String contentType, long length) {
			this.contentType = contentType;
			this.length = length;
		}

		public synchronized void start() throws MediaException {
			super.start();
			new Timer(true).schedule(new TimerTask() {
				public void run() {
					endOfMedia();
				}
			}, length);
		}

		private void endOfMedia() {
			synchronized (this) {
				if (getState() != STARTED) {
					return;
				}
				setState(PREFETCHED);
			}
			for (Enumeration e = getListenersVector().elements(); e.hasMoreElements();) {
				((PlayerListener) e.nextElement()).playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
			}
		}

		public void deallocate() {
			setState(REALIZED);
		}

		public void close() {
			setState(CLOSED);
		}

		public String getContentType() {
			return contentType;
		}

		public Control getControl(String type) {
			return null;
		}

		public Control[] getControls() {
			return new Control[0];
		}
	}
}
