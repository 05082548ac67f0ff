package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.Environment;

import java.io.File;

/**
 * 임시 저장소에서 오래된 확장 기능 임시 파일("DEXT*.DXT")과 그 상태 파일("DEXT*.DXT.EXTENSION")을
 * 지우는 데몬 스레드입니다. 시작할 때 한 번, 그 뒤로 1분마다 정리하며, {@link #stopCleaner()}와
 * {@code interrupt()}로 멈춥니다. 이 라이브러리의 파일이 아닌 것은 지우지 않습니다.
 */
public class ExtensionCleaner extends Thread {
	private static final long SWEEP_INTERVAL = 60 * 1000L;

	private final Environment environment;
	private volatile boolean running = true;

	public ExtensionCleaner(Environment environment) {
		this.environment = environment;
		setDaemon(true);
		setName("DEXTUploadNJ-ExtensionCleaner");
	}

	/**
	 * 정리를 멈추도록 요청합니다. 대기 중인 스레드는 {@code interrupt()}로 깨웁니다.
	 */
	public void stopCleaner() {
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			sweep();
			try {
				Thread.sleep(SWEEP_INTERVAL);
			} catch (InterruptedException e) {
				// stopCleaner() 후의 interrupt()이면 반복 조건에서 끝납니다.
			}
		}
	}

	/**
	 * timeAgo(초)보다 오래전에 수정된 이 라이브러리의 임시 파일과 상태 파일을 지웁니다.
	 */
	private void sweep() {
		if (environment.getTempRepository() == null) {
			return;
		}

		File[] files = new File(environment.getTempRepository()).listFiles();
		if (files == null) {
			return;
		}

		long limit = System.currentTimeMillis() - environment.getTimeAgo() * 1000L;
		for (File file : files) {
			String name = file.getName();
			boolean ours = name.startsWith("DEXT") && (name.endsWith(".DXT") || name.endsWith(".DXT.EXTENSION"));
			if (ours && file.isFile() && file.lastModified() < limit) {
				file.delete();
			}
		}
	}
}
