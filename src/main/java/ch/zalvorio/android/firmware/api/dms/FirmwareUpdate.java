/*
 * Runs a device's firmware update over a REST client: it reads firmware info from the root
 * resource, asks the device management server for a matching image and, in updateFirmware, sends
 * that image to the device. The upload is a chain of promises that must run in this order: set the
 * control resource's state to erasing, poll until the state changes, read the chunk size, send
 * Base64 chunks to per-offset memory resources, then set the state to flash. REST errors become
 * DefaultError at the public methods, and Void progress types are adapted to Float. The upload
 * callbacks share lastProgressUpdateTime to space out progress reports.
 */
package ch.zalvorio.android.firmware.api.dms;

import android.support.annotation.NonNull;
import android.util.Base64;

import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.CatchTransform;
import ch.zalvorio.promise.ProgressTransform;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.PromiseFactory;
import ch.zalvorio.promise.ThenPipe;
import ch.zalvorio.util.AsyncWorkQueue;
import ch.zalvorio.util.DefaultError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class FirmwareUpdate
{
    /**
     * Makes every request to the device's resources: the root info read, the control reads and
     * writes, and the chunk writes.
     */
    private RestClient client;
    /**
     * Built from the token given to the constructor; both public methods use it to fetch the
     * firmware image.
     */
    private DeviceManagementServerApi dms;
    /**
     * Read at the start of both public methods to get the device's firmware info as JSON.
     */
    private String root_uri;
    /**
     * The device reports and accepts the erase and flash states here, and it supplies
     * max_chunk_size.
     */
    private String control_uri;
    /**
     * A String.format pattern filled with a chunk's byte offset and length, in that order.
     */
    private String memory_uri;
    /**
     * Both the constructor and the start of each upload phase set it, and chunk callbacks replace
     * it each time they report progress, so reports stay at least two seconds apart.
     */
    private Date lastProgressUpdateTime;

    /**
     * Uses "/fw" as the base, so the control resource is "/fw/control" and chunk writes go to
     * paths such as "/fw/512/256".
     */
    public FirmwareUpdate(RestClient client, String dms_token)
    {
        this(client, "/fw", dms_token);
    }

    /**
     * Derives all three URIs from base_uri by plain concatenation, so base_uri should not end with
     * a slash; "/dev/fw" gives "/dev/fw/control" and "/dev/fw/%d/%d".
     */
    public FirmwareUpdate(RestClient client, String base_uri, String dms_token)
    {
        this.client = client;
        this.dms = new DeviceManagementServerApi(dms_token);
        root_uri = base_uri;
        control_uri = base_uri + "/control";
        memory_uri = base_uri + "/%d/%d";
        // Starts the throttle clock at construction, but uploadFirmwareImage resets it before any
        // chunk is sent.
        this.lastProgressUpdateTime = new Date();
    }

    /**
     * Resolves true when the server returns a firmware image for the device's info and false when
     * it returns null, without uploading anything; it rejects with DefaultError if the read fails
     * or the device cannot be updated this way.
     */
    public Promise<Boolean, DefaultError, Float> checkFirmwareUpdate(final String target_firmware_channel, final boolean need_new)
    {
        // The root read resolves with the device's firmware info object, which the download step
        // below takes apart.
        return client.read(root_uri)
                .then(new CatchTransform<RestRequestError, DefaultError>()
                {
                    // Maps a failed request to DefaultError, using the status code's text as the
                    // code and the status message as the message.
                    @Override
                    public DefaultError capture(RestRequestError reason)
                    {
                        return new DefaultError(reason.statusCode.toString(), reason.statusMessage);
                    }

                    // Maps a RuntimeException thrown in the chain to DefaultError, using its
                    // toString as the code and its message as the message.
                    @Override
                    public DefaultError exception(RuntimeException reason)
                    {
                        return new DefaultError(reason.toString(), reason.getMessage());
                    }
                })
                .then(new ProgressTransform<Void, Float>()
                {
                    // Adapts the read's Void progress type to Float; any progress event passes on
                    // as null.
                    @Override
                    public Float progress(Void value)
                    {
                        return null;
                    }
                })
                .then(new ThenPipe<JsonObject, File, DefaultError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<File, DefaultError, Float> then(JsonObject fw_info, PromiseFactory<File, DefaultError, Float> factory)
                    {
                        // A false "info" flag rejects with code "100" before the server is
                        // contacted.
                        if (!fw_info.getBoolean("info"))
                        {
                            return factory.rejected(new DefaultError("100", "The device firmware needs to be updated manually"));
                        }

                        // Firmware flagged "factory" is refused as well; this check runs only
                        // after "info" is true.
                        if (fw_info.getBoolean("factory"))
                        {
                            return factory.rejected(new DefaultError("100", "This function cannot upgrade factory programmed firmware"));
                        }

                        // Extra request parameters for the download: the device's key and device
                        // id, under the names key_id and device_id.
                        JsonObject get_params = new JsonObject();
                        get_params.put("key_id", fw_info.getString("key"));
                        get_params.put("device_id", fw_info.getString("devid"));
                        // Passes the device's target, bootloader, device id, current channel,
                        // model, hash and version from the info object, together with the caller's
                        // channel and need_new flag, in the order the server API takes them.
                        return dms.downloadUpdateFirmwareImage(fw_info.getString("target"),
                                fw_info.getString("bl"),
                                fw_info.getString("devid"),
                                fw_info.getString("channel"),
                                fw_info.getString("model"),
                                fw_info.getString("hash"),
                                fw_info.getString("version"),
                                target_firmware_channel, get_params, need_new);
                    }
                })
                .then(new ThenPipe<File, Boolean, DefaultError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<Boolean, DefaultError, Float> then(File firmware_image, PromiseFactory<Boolean, DefaultError, Float> factory)
                    {
                        // A null file is treated as no update available, so it resolves false
                        // instead of rejecting.
                        if (firmware_image == null)
                        {
                            return factory.resolved(false);
                        }
                        return factory.resolved(true);
                    }
                });
    }

    /**
     * Same info check and download as checkFirmwareUpdate, but when an image arrives it is
     * uploaded and flashed; resolves true after the flash request succeeds and false if there was
     * no image.
     */
    public Promise<Boolean, DefaultError, Float> updateFirmware(final String target_firmware_channel, final boolean need_new)
    {
        return client.read(root_uri)
                .then(new CatchTransform<RestRequestError, DefaultError>()
                {
                    @Override
                    public DefaultError capture(RestRequestError reason)
                    {
                        return new DefaultError(reason.statusCode.toString(), reason.statusMessage);
                    }

                    @Override
                    public DefaultError exception(RuntimeException reason)
                    {
                        return new DefaultError(reason.toString(), reason.getMessage());
                    }
                })
                .then(new ProgressTransform<Void, Float>()
                {
                    @Override
                    public Float progress(Void value)
                    {
                        return null;
                    }
                })
                .then(new ThenPipe<JsonObject, File, DefaultError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<File, DefaultError, Float> then(JsonObject fw_info, PromiseFactory<File, DefaultError, Float> factory)
                    {
                        // These checks and the download call mirror checkFirmwareUpdate step for
                        // step, so a change to one method's checks usually belongs in both.
                        if (!fw_info.getBoolean("info"))
                        {
                            return factory.rejected(new DefaultError("100", "The device firmware needs to be updated manually"));
                        }

                        if (fw_info.getBoolean("factory"))
                        {
                            return factory.rejected(new DefaultError("100", "This function cannot upgrade factory programmed firmware"));
                        }

                        JsonObject get_params = new JsonObject();
                        get_params.put("key_id", fw_info.getString("key"));
                        get_params.put("device_id", fw_info.getString("devid"));
                        return dms.downloadUpdateFirmwareImage(fw_info.getString("target"),
                                fw_info.getString("bl"),
                                fw_info.getString("devid"),
                                fw_info.getString("channel"),
                                fw_info.getString("model"),
                                fw_info.getString("hash"),
                                fw_info.getString("version"),
                                target_firmware_channel, get_params, need_new);
                    }
                })
                .then(new ThenPipe<File, Boolean, DefaultError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<Boolean, DefaultError, Float> then(File firmware_image, PromiseFactory<Boolean, DefaultError, Float> factory)
                    {
                        // No image means nothing to flash: resolve false and send nothing to the
                        // device.
                        if (firmware_image == null)
                        {
                            return factory.resolved(false);
                        }
                        // The upload chain has its own error type, so its RestRequestError is
                        // mapped again to DefaultError just below.
                        return uploadFirmwareImage(firmware_image, firmware_image.length())
                                .then(new CatchTransform<RestRequestError, DefaultError>()
                                {
                                    @Override
                                    public DefaultError capture(RestRequestError reason)
                                    {
                                        return new DefaultError(reason.statusCode.toString(), reason.statusMessage);
                                    }

                                    @Override
                                    public DefaultError exception(RuntimeException reason)
                                    {
                                        return new DefaultError(reason.toString(), reason.getMessage());
                                    }
                                })
                                .then(new ThenPipe<Void, Boolean, DefaultError, Float>()
                                {
                                    @NonNull
                                    @Override
                                    public Promise<Boolean, DefaultError, Float> then(Void value, PromiseFactory<Boolean, DefaultError, Float> factory)
                                    {
                                        // Reached only after the whole upload chain, including the
                                        // flash request, has resolved.
                                        return factory.resolved(true);
                                    }
                                });
                    }
                });
    }

    /**
     * Erases, uploads and flashes in sequence, each step starting only after the promise of the
     * previous one resolves; a rejection at any step skips the remaining steps, so a failed erase
     * never leads to a chunk write or to flash.
     */
    private Promise<Void, RestRequestError, Float> uploadFirmwareImage(final File file, final Long file_size)
    {
        JsonObject updateJsonObj = new JsonObject();
        // Writing state "erasing" to the control resource starts the erase; the polling below then
        // waits for the state to change.
        updateJsonObj.put("state", "erasing");
        // Resolves with a status code that the erase step below ignores.
        return client.update(control_uri, updateJsonObj)
                .then(new ProgressTransform<Void, Float>()
                {
                    @Override
                    public Float progress(Void value)
                    {
                        return null;
                    }
                })
                .then(new ThenPipe<RestRequest.StatusCode, Boolean, RestRequestError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<Boolean, RestRequestError, Float> then(RestRequest.StatusCode value, PromiseFactory<Boolean, RestRequestError, Float> factory)
                    {
                        // Polls the control resource until the device reports that erasing is done
                        AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float> eraseQueue = new AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float>(1, 1, null, factory)
                        {
                            @Override
                            protected void startFunction(AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float> workQueue, PromiseFactory<Void, RestRequestError, Float> factory)
                            {
                                // Queues the first poll; each poll that still sees erasing queues
                                // the next one from workFunction.
                                workQueue.queueWork(0, null);
                                // Reports -1 before polling starts, a value outside the 0 to 100
                                // range that the chunk uploads report.
                                workQueue.progress(-1.0f);
                            }

                            @Override
                            protected Promise<Void, RestRequestError, Float> workFunction(Void input,
                                                                                          AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float> workQueue,
                                                                                          PromiseFactory<Void, RestRequestError, Float> factory)
                            {
                                // Each work item is one read of the control resource; the queue
                                // ends only when checkEraseComplete resolves true.
                                return checkEraseComplete()
                                        .then(new ThenPipe<Boolean, Void, RestRequestError, Void>()
                                        {

                                            @NonNull
                                            @Override
                                            public Promise<Void, RestRequestError, Void> then(Boolean eraseCompleted,
                                                                                              PromiseFactory<Void, RestRequestError, Void> factory)
                                            {
                                                // A finished erase ends the queue and resolves its
                                                // result promise, which lets the chain go on to the
                                                // control read.
                                                if (eraseCompleted)
                                                {
                                                    workQueue.finish(null);
                                                }
                                                else
                                                {
                                                    // Still erasing: queues another poll right away,
                                                    // with no delay between reads.
                                                    workQueue.queueWork(0, null);
                                                }
                                                // Each poll resolves null whatever the state;
                                                // whether the erase is done is passed on through
                                                // finish or queueWork instead.
                                                return factory.resolved(null);
                                            }
                                        })
                                        .then(new ProgressTransform<Void, Float>()
                                        {
                                            @Override
                                            public Float progress(Void value)
                                            {
                                                return null;
                                            }
                                        });
                            }
                        };
                        // The chain waits on this promise, so the control read below only starts
                        // once the erase has finished.
                        return eraseQueue.getResultPromise();
                    }
                })
                .then(new ThenPipe<Boolean, JsonObject, RestRequestError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<JsonObject, RestRequestError, Float> then(Boolean value,
                                                                             PromiseFactory<JsonObject, RestRequestError, Float> factory)
                    {
                        // Reads the control resource again after the erase, because the upload
                        // step needs max_chunk_size from it.
                        return client.read(control_uri)
                                .then(new ProgressTransform<Void, Float>()
                                {
                                    @Override
                                    public Float progress(Void value)
                                    {
                                        return null;
                                    }
                                });
                    }
                })
                .then(new ThenPipe<JsonObject, Void, RestRequestError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<Void, RestRequestError, Float> then(JsonObject value, PromiseFactory<Void, RestRequestError, Float> factory)
                    {
                        // Resets the throttle so the first chunk report comes at least two seconds
                        // after the upload starts.
                        lastProgressUpdateTime = new Date();
                        // Needs a positive value: the division below would throw
                        // ArithmeticException on zero, and the buffer below is this size.
                        final int max_chunk_size = value.getInt("max_chunk_size");
                        // Integer division of the file length by the chunk size, for example 1024
                        // bytes at 256 per chunk gives 4.
                        final int nUploads = (int) (file.length() / max_chunk_size);
                        final int nReq = 5;

                        // Gets the upload count and nReq as its first two constructor arguments
                        // and resolves its result only after queueEmptyHook finishes it.
                        AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float> uploadQueue = new AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float>(nUploads, nReq, null, factory)
                        {
                            @Override
                            protected void startFunction(AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float> workQueue, PromiseFactory<Void, RestRequestError, Float> factory)
                            {
                                // One buffer is reused for every chunk, which is safe because each
                                // chunk is Base64-encoded into a new string before the next read.
                                byte[] buffer = new byte[max_chunk_size];
                                InputStream input;
                                int pos = 0;
                                try
                                {
                                    // If the file cannot be opened, the queue is aborted and
                                    // nothing is sent.
                                    input = new BufferedInputStream(new FileInputStream(file));
                                }
                                catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                    workQueue.abort(new RestRequestError());
                                    return;
                                }

                                try
                                {
                                    int bytesRead;
                                    // Reads at most max_chunk_size bytes per call; a read can
                                    // return fewer, and each chunk records the exact count.
                                    while ((bytesRead = input.read(buffer, 0, max_chunk_size)) != -1)
                                    {
                                        // Each chunk holds its start offset, its byte count and
                                        // its bytes as Base64 without line breaks; a 1000-byte
                                        // file with 256-byte chunks gives offsets 0, 256, 512 and
                                        // 768 with lengths 256, 256, 256 and 232.
                                        workQueue.queueWork(0, new UploadObj(pos, bytesRead, Base64.encodeToString(buffer, 0, bytesRead, Base64.NO_WRAP)));
                                        // Advances by the bytes actually read, so offsets stay
                                        // contiguous even when a read returns a short count.
                                        pos += bytesRead;
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    // Stops the upload, so a truncated image is never flashed.
                                    workQueue.abort(new RestRequestError());
                                }

                                try
                                {
                                    // Closes the stream after all chunks are queued or the read
                                    // has failed.
                                    input.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    factory.rejected(new RestRequestError());
                                }
                            }

                            @Override
                            protected Promise<Void, RestRequestError, Float> workFunction(UploadObj input,
                                                                                          AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float> workQueue,
                                                                                          PromiseFactory<Void, RestRequestError, Float> factory)
                            {
                                // Only a chunk with encoded data is sent; a chunk without it
                                // aborts the queue and rejects that work item.
                                if (input.str != null)
                                {
                                    final JsonObject msg = new JsonObject();
                                    msg.put("d", input.str);
                                    // Sends the chunk as {"d": base64} to the memory resource for
                                    // its offset and length, for example pos 512 and len 256 give
                                    // "/fw/512/256" with the default base.
                                    return client.update(String.format(memory_uri, input.pos, input.len), msg.toString())
                                            .then(new ThenPipe<RestRequest.StatusCode, Void, RestRequestError, Void>()
                                            {
                                                @NonNull
                                                @Override
                                                public Promise<Void, RestRequestError, Void> then(RestRequest.StatusCode value, PromiseFactory<Void, RestRequestError, Void> factory)
                                                {
                                                    // Report progress at most every two seconds
                                                    if ((new Date().getTime() > lastProgressUpdateTime.getTime() + 2000) && (file.length() > 0))
                                                    {
                                                        lastProgressUpdateTime = new Date();
                                                        // Reports the chunk's start offset as a percentage
                                                        // of the file, for example offset 4096 of 16384
                                                        // bytes gives 25.0.
                                                        workQueue.progress((100.0f * input.pos) / (file.length()));
                                                    }
                                                    return factory.resolved(null);
                                                }
                                            })
                                            .then(new ProgressTransform<Void, Float>()
                                            {
                                                @Override
                                                public Float progress(Void value)
                                                {
                                                    return null;
                                                }
                                            });
                                }
                                else
                                {
                                    // Aborts the whole queue so that no further chunks are sent,
                                    // then rejects this item too.
                                    workQueue.abort(new RestRequestError());
                                    return factory.rejected(new RestRequestError());
                                }
                            }

                            @Override
                            protected void queueEmptyHook(AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float> workQueue,
                                                          PromiseFactory<Void, RestRequestError, Float> factory)
                            {
                                // Called once the queue reports it is empty; finishing here
                                // resolves the upload promise, which starts the flash request.
                                workQueue.finish(null);
                            }
                        };
                        // The flash step waits on this promise, so flash is requested only after
                        // the queue has finished.
                        return uploadQueue.getResultPromise();
                    }
                })
                .then(new ThenPipe<Void, Void, RestRequestError, Float>()
                {
                    @NonNull
                    @Override
                    public Promise<Void, RestRequestError, Float> then(Void value, PromiseFactory<Void, RestRequestError, Float> factory)
                    {
                        // Writing state "flash" to the control resource comes only after the whole
                        // upload.
                        JsonObject updateJsonObj = new JsonObject();
                        updateJsonObj.put("state", "flash");
                        return client.update(control_uri, updateJsonObj)
                                .then(new ProgressTransform<Void, Float>()
                                {
                                    @Override
                                    public Float progress(Void value)
                                    {
                                        return null;
                                    }
                                })
                                .then(new ThenPipe<RestRequest.StatusCode, Void, RestRequestError, Float>()
                                {
                                    @NonNull
                                    @Override
                                    public Promise<Void, RestRequestError, Float> then(RestRequest.StatusCode value, PromiseFactory<Void, RestRequestError, Float> factory)
                                    {
                                        // Drops the status code so the chain resolves with no
                                        // value once the flash request succeeds.
                                        return factory.resolved(null);
                                    }
                                });
                    }
                });
    }

    /**
     * Resolves false while the control resource's "state" still reads "erasing" and true for any
     * other state; a failed read rejects, which stops the erase polling.
     */
    private Promise<Boolean, RestRequestError, Void> checkEraseComplete()
    {
        return client.read(control_uri)
                .then(new ThenPipe<JsonObject, Boolean, RestRequestError, Void>()
                {
                    @NonNull
                    @Override
                    public Promise<Boolean, RestRequestError, Void> then(JsonObject value,
                                                                         PromiseFactory<Boolean, RestRequestError, Void> promiseFactory)
                    {
                        // Compares the exact string "erasing", so any other state, including an
                        // error state, counts as finished.
                        if (value.getString("state").equals("erasing"))
                        {
                            Log.i("Still erasing");
                            return promiseFactory.resolved(false);
                        }
                        else
                        {
                            Log.i("Erase finished");
                            return promiseFactory.resolved(true);
                        }
                    }
                });
    }

    /**
     * One queued upload item: the chunk's byte offset in the file, its byte count, and its bytes
     * as a Base64 string.
     */
    private class UploadObj
    {
        /**
         * Byte offset of the chunk's first byte in the file; used in the memory URI and for the
         * progress percentage.
         */
        private int pos;
        /**
         * Number of raw bytes in the chunk before encoding, which is the second number in the
         * memory URI.
         */
        private int len;
        /**
         * Base64 text sent as "d"; workFunction treats null here as an error.
         */
        private String str;

        UploadObj(int pos, int len, String str)
        {
            this.pos = pos;
            this.len = len;
            this.str = str;
        }
    }
}
