/*
 * Simulates one or more module devices on a shared IO channel. It answers host and find-device
 * broadcasts with self-report messages, and answers requests addressed to any configured device id
 * with fixed or in-memory responses. The listener registered by the constructor keeps per-device
 * state in maps keyed by the id's hex string: firmware version, light state and the running
 * upgrade simulation. One single-thread scheduler runs the upgrade progress ticks, the upload-file
 * writes and the idle close of the upload file, so the file fields are only changed from that
 * thread. Subclasses extend behaviour through onReceiveRequest and getExtServers.
 */
package com.ss.core.api;

import com.ss._913s.protocol.bean.message.FirmwareUpgradeStateMsg;
import com.ss.common.LoggerFactory;
import com.ss.core.IOChannel;
import com.ss.core.ServerControl;
import com.ss.protocol.bean.Broadcast;
import com.ss.protocol.bean.Message;
import com.ss.protocol.bean.Request;
import com.ss.protocol.bean.Response;
import com.ss.protocol.bean.broadcast.DeviceBroadcast;
import com.ss.protocol.bean.broadcast.FindDeviceBroadcast;
import com.ss.protocol.bean.message.ReportSelfMsg2;
import com.ss.protocol.bean.request.DownloadFileReq;
import com.ss.protocol.bean.request.SetLightStateReq;
import com.ss.protocol.bean.request.UploadFileReq;
import com.ss.protocol.bean.response.DownloadFileResp;
import com.ss.protocol.bean.response.FirmwareInfoResp;
import com.ss.protocol.bean.response.GetLightStateResp;
import com.ss.protocol.bean.response.GetModuleInfoResp;
import com.ss.protocol.bean.response.HeartbeatResp;
import com.ss.protocol.bean.response.RebootResp;
import com.ss.protocol.bean.response.SetLightStateResp;
import com.ss.protocol.bean.response.SetModuleInfoResp;
import com.ss.protocol.bean.response.SystemInfoResp;
import com.ss.protocol.bean.response.UpgradeFirmwareResp;
import com.ss.protocol.bean.response.UpgradeSystemResp;
import com.ss.protocol.bean.response.UploadFileResp;
import com.ss.protocol.frame.FrameUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ModuleServer<T extends IOChannel> extends ServerControl<T> {
	/**
	 * Sent as the device type in every self report, and compared with the type asked for in a
	 * find-all broadcast.
	 */
	public static final byte deviceType = Device.MODULE;
	private final LoggerFactory.Logger logger;

	public ModuleServer(T ioChannel) {
		this("", ioChannel);
	}

	public ModuleServer(String tag, T ioChannel) {
		super(ioChannel);
		logger = LoggerFactory.getLogger(ModuleServer.class.getSimpleName() + " " + tag);
		// Field initializers run after super() and before this line, so listener is already built
		// even though it is declared further down.
		addListener(listener);
	}

	/**
	 * Every id acts as a separate simulated module. While the array is empty, which is the
	 * default, no broadcast or request gets an answer.
	 */
	private byte[][] deviceIds = new byte[0][];

	public byte[][] getDeviceIds() {
		return deviceIds;
	}

	public void setDeviceIds(byte[][] deviceIds) {
		this.deviceIds = deviceIds;
	}

	private final Listener listener = new Listener() {
		@Override
		public void stateChange(int state) {

		}

		@Override
		public void receiveBroadcast(Broadcast broadcast) {
			logger.debug(String.format("接收 %s", broadcast));
			switch (Broadcast.Cmd.find(broadcast.getCmd())) {
				case Device:
					try {
						DeviceBroadcast deviceBroadcast = new DeviceBroadcast(broadcast.getBytes());
						// Only a broadcast from a host triggers a report, and then every
						// configured id reports itself to the broadcast's source.
						if (deviceBroadcast.getDeviceType() == Device.HOST) {
							for (byte[] deviceId : deviceIds) {
								send(new ReportSelfMsg2(deviceId, deviceBroadcast.getSrcDeviceId(), deviceType, getExtServers(deviceId)));
							}
							logger.debug("接收到主机广播，主动上报自己");
						}
					} catch (ParseException e) {
						logger.debug("", e);
					}
					break;
				case FindDevice:
					try {
						FindDeviceBroadcast findDeviceBroadcast = new FindDeviceBroadcast(broadcast.getBytes());
						// A find-all request is answered by every id, but only when the requested
						// type matches this server's type. A targeted request is answered only by
						// the one id that equals it.
						if (Arrays.equals(findDeviceBroadcast.getDeviceId(), Device.ALL_DEVICE_ID)) {
							if (findDeviceBroadcast.getDeviceType() == deviceType) {
								for (byte[] deviceId : deviceIds) {
									send(new ReportSelfMsg2(deviceId, findDeviceBroadcast.getSrcDeviceId(), deviceType, getExtServers(deviceId)));
								}
							}
						} else {
							for (byte[] deviceId : deviceIds) {
								if (Arrays.equals(findDeviceBroadcast.getDeviceId(), deviceId)) {
									send(new ReportSelfMsg2(deviceId, findDeviceBroadcast.getSrcDeviceId(), deviceType, getExtServers(deviceId)));
									break;
								}
							}
						}
					} catch (ParseException e) {
						logger.debug("", e);
					}
					break;
				default:
			}
		}

		@Override
		public void receiveMessage(Message message) {
			logger.debug(String.format("接收 %s", message));
			// Messages whose destination is none of the ids are ignored, and the loop stops at the
			// first id that matches.
			for (byte[] deviceId : deviceIds) {
				if (!Arrays.equals(message.getDestDeviceId(), deviceId)) {
					continue;
				}
				switch (Message.Cmd.find(message.getCmd())) {
				}
				break;
			}
		}

		// Shared by the idle-close task, the upgrade simulations and the upload writes. Its single
		// thread runs them one after another.
		private final ScheduledExecutorService singleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();

		{
			// Close the upload file once it has been idle for more than 3 seconds
			singleThreadScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					// The check runs every second after a one-second delay, so a handle closes 3
					// to 4 s after the last write. The file field is kept, so a later chunk with
					// the same MD5 reopens the file.
					if (randomAccessFile != null && System.currentTimeMillis() - lastTimeAccessFile > 3000) {
						try {
							randomAccessFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						randomAccessFile = null;
					}
				}
			}, 1000, 1000, TimeUnit.MILLISECONDS);
		}

		private File file;
		private RandomAccessFile randomAccessFile;
		private long lastTimeAccessFile;
		private final Map<String, String> firmwareVersionMap = new ConcurrentHashMap<>();
		private final Map<String, byte[]> lightStateMap = new ConcurrentHashMap<>();
		private final Map<String, ScheduledFuture<?>> upgradeFirmwareScheduledFutureMap = new ConcurrentHashMap<>();

		@Override
		public Response receiveRequest(final Request request) {
			logger.debug(String.format("接收 %s", request));
			Response resp = null;
			// Only the first matching id handles the request. If none matches, resp stays null and
			// nothing is returned.
			for (final byte[] deviceId : deviceIds) {
				if (!Arrays.equals(request.getDestDeviceId(), deviceId)) {
					continue;
				}
				switch (Request.Cmd.find(request.getCmd())) {
					case Heartbeat:
						resp = new HeartbeatResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
						break;
					case SystemInfo:
						resp = new SystemInfoResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0, "V01.00");
						break;
					case UpgradeSystem:
						resp = new UpgradeSystemResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
						break;
					case FirmwareInfo: {
						// Reports V01.00 until a simulated upgrade for this id has passed its
						// switch-over tick.
						String version = firmwareVersionMap.get(FrameUtils.toHexNoSpace(deviceId));
						if (version == null) {
							version = "V01.00";
						}
						resp = new FirmwareInfoResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0, version);
					}
					break;
					case UpgradeFirmware: {
						resp = new UpgradeFirmwareResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
						// Simulated upgrade: report progress, then the reboot state, then stop
						ScheduledFuture<?> future = upgradeFirmwareScheduledFutureMap.put(FrameUtils.toHexNoSpace(deviceId), singleThreadScheduledExecutor.scheduleWithFixedDelay(new Runnable() {
							int count = 0;

							@Override
							public void run() {
								count += 5;
								// count rises by 5 every 300 ms. Ticks 5 to 125 report state 0
								// with progress min(count, 100). Tick 125 also sets the version to
								// V01.01. Ticks 130 to 200 report state 5, and tick 205 cancels
								// the task, about 12 s after the request.
								if (count > 200) {
									ScheduledFuture<?> f = upgradeFirmwareScheduledFutureMap.remove(FrameUtils.toHexNoSpace(deviceId));
									if (f != null) {
										f.cancel(true);
									}
								} else if (count > 125) {
									send(new FirmwareUpgradeStateMsg(deviceId, request.getSrcDeviceId(), (byte) 5, (byte) 0));
								} else {
									send(new FirmwareUpgradeStateMsg(deviceId, request.getSrcDeviceId(), (byte) 0, (byte) Math.min(count, 100)));
								}
								if (count == 125) {
									firmwareVersionMap.put(FrameUtils.toHexNoSpace(deviceId), "V01.01");
								}
							}
						}, 100, 300, TimeUnit.MILLISECONDS));
						if (future != null) {
							future.cancel(true);
						}
					}
					break;
					case UploadFile:
						// The chunk is written later on the scheduler thread. The response below
						// is built straight away with status 0, whatever the write outcome turns
						// out to be.
						singleThreadScheduledExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									UploadFileReq req = new UploadFileReq(request.getBytes());
									// The file is named by the upload's MD5 in hex without spaces,
									// in the working directory. DownloadFile looks files up under
									// the same name.
									String name = FrameUtils.toHex(req.getFileMD5()).replaceAll(" ", "");
									// A chunk for a different MD5 drops the current file and
									// closes its handle before the new file is opened.
									if (file != null && !name.equals(file.getName())) {
										file = null;
										if (randomAccessFile != null) {
											randomAccessFile.close();
											randomAccessFile = null;
										}
									}
									if (file == null) {
										file = new File(new File("").getAbsoluteFile(), name);
										if (!file.exists()) {
											if (file.createNewFile()) {
												logger.debug(String.format("新建文件 %s", file.getAbsoluteFile()));
											}
										}
										randomAccessFile = new RandomAccessFile(file, "rw");
									}
									// Reopens a file whose handle was closed by the idle task
									// while the file field was kept.
									if (randomAccessFile == null) {
										randomAccessFile = new RandomAccessFile(file, "rw");
									}
									// Seeking to the chunk's start position lets chunks arrive in
									// any order. For example, a chunk covering 400–800 is written
									// at offset 400.
									randomAccessFile.seek(req.getStartPosition());
									randomAccessFile.write(req.getFileData());
									lastTimeAccessFile = System.currentTimeMillis();
								} catch (ParseException | IOException e) {
									logger.debug("", e);
								}
							}
						});
						resp = new UploadFileResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
						break;
					case DownloadFile:
						try {
							DownloadFileReq req = new DownloadFileReq(request.getBytes());
							// The buffer length is end minus start. For example, 400 and 800 give
							// 400 bytes. If the file is too short, readFully throws, only a log
							// line is written, and resp stays null.
							byte[] data = new byte[(int) (req.getEndPosition() - req.getStartPosition())];
							try (RandomAccessFile in = new RandomAccessFile(new File(new File("").getAbsoluteFile(), FrameUtils.toHexNoSpace(req.getFileMD5())), "r")) {
								in.seek(req.getStartPosition());
								in.readFully(data);
								resp = new DownloadFileResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0, req.getFileMD5(), in.length(), req.getStartPosition(), req.getEndPosition(), data);
							}
						} catch (ParseException | IOException e) {
							logger.debug("", e);
						}
						break;
					case Reboot:
						resp = new RebootResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
						break;
					case GetModuleInfo:
						resp = new GetModuleInfoResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0, 1L, 1L, 1L, new byte[]{0, 1}, 100, (byte) 0);
						break;
					case SetModuleInfo:
						resp = new SetModuleInfoResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
						break;
					case GetLightState:
						// Returns an empty array for an id whose light state was never set.
						resp = new GetLightStateResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0, lightStateMap.getOrDefault(FrameUtils.toHexNoSpace(deviceId), new byte[0]));
						break;
					case SetLightState:
						try {
							// If parsing fails, nothing is stored, but the success response below
							// is still sent.
							lightStateMap.put(FrameUtils.toHexNoSpace(deviceId), new SetLightStateReq(request.getBytes()).getLightState());
						} catch (ParseException e) {
							logger.debug("", e);
						}
						resp = new SetLightStateResp(deviceId, request.getSrcDeviceId(), request.getIndex(), (byte) 0);
						break;
					default:
						// Commands not handled above go to the onReceiveRequest hook. Its default
						// returns null, which means no response.
						resp = onReceiveRequest(request);
				}
				break;
			}
			if (resp != null) {
				try {
					// Re-parses the encoded bytes as a generic Response for the log, and falls
					// back to the typed object if that fails.
					logger.debug(String.format("回复 %s", new Response(resp.getBytes())));
				} catch (ParseException e) {
					logger.debug(String.format("回复 %s", resp));
				}
			}
			return resp;
		}
	};

	public Response onReceiveRequest(Request request) {
		return null;
	}

	/**
	 * Supplies the ext-server list placed in each self report for the given id. The default is an
	 * empty array.
	 */
	public ReportSelfMsg2.ExtServer[] getExtServers(byte[] deviceId) {
		return new ReportSelfMsg2.ExtServer[0];
	}
}
