package com.bbpos.bbdevice001;

/**
 * Base of the link's readers (the stream readers and the audio recorder): start begins reading on
 * a worker thread and hands what it reads to its DeviceController; stop ends it.
 */
abstract class StreamWorker {
	abstract void start();

	abstract void stop();
}
