package com.esri.sds.util.edits;

import com.esri.arcgis.protobuf.LayerEdits;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.LyrDefUtil;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.SvcDefUtil;
import com.esri.sds.util.Util;
import com.esri.sds.util.pbf.PBFUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.input.CountingInputStream;
import org.json.JSONObject;

/**
 * The type PBF edits.
 */
public class PbfEdits implements Edits {

  private static final String invalidLayerMessageKey = "";

  final CountingInputStream countingInput;
  final PushbackInputStream input;
  final JSONObject service;
  final Integer restrictLayerId;
  final Map<Integer, LayerEdits.LayerHeader> layerHeaders = new HashMap<>();
  final BlockingQueue<Optional<LayerEdits.LayerEditCollection>> pendingCollections = new LinkedBlockingQueue<>(1);
  final Queue<EditRecord> pendingRecords = new LinkedList<>();

  EditRecord current = null;
  boolean endReached = false;
  volatile Exception readError = null;
  final Future<?> reader;

  /**
   * Instantiates a new PBF edits.
   *
   * @param inputStream the edits input stream
   * @param service     the service
   */
  public PbfEdits(InputStream inputStream, JSONObject service) {
    this(inputStream, service, null);
  }

  /**
   * Instantiates a new PBF edits.
   *
   * @param inputStream       the edits input stream
   * @param service           the service
   * @param restrictToLayerId the restrict layer id
   */
  public PbfEdits(InputStream inputStream, JSONObject service, Integer restrictToLayerId) {
    countingInput = new CountingInputStream(inputStream);
    input = new PushbackInputStream(countingInput);
    this.service = service;
    this.restrictLayerId = restrictToLayerId;

    reader = Util.executor.submit(this::readCollections);
  }

  /**
   * Read the collections.
   */
  private void readCollections() {
    try {
      try {
        int nextByte;
        while ((nextByte = input.read()) >= 0) {
          input.unread(nextByte);
          InputStream decompressedStream = PBFUtil.decompress(PBFUtil.parseDelimitedBytes(input));
          LayerEdits.LayerEditCollection collection = LayerEdits.LayerEditCollection.parseFrom(decompressedStream);

          pendingCollections.put(Optional.of(collection));
        }
      } catch (IOException | RuntimeException e) {
        // handed on to the consumer behind the end marker
        readError = e;
      }
      pendingCollections.put(Optional.empty());
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Load the next collection.
   *
   * @throws InterruptedException the interrupted exception
   */
  private void loadNextCollection() throws InterruptedException {
    if (!endReached) {
      Optional<LayerEdits.LayerEditCollection> layerEditCollection = pendingCollections.take();
      if (layerEditCollection.isEmpty()) {
        endReached = true;
      } else {
        layerEditCollection.get().getLayerEditsList().forEach(layerEdits -> {
          final int targetLayerId = layerEdits.getLayerId();
          if (restrictLayerId == null || restrictLayerId == targetLayerId) {
            final LayerEdits.LayerHeader layerHeader = layerEdits.getLayerHeader();

            if (layerEdits.hasLayerHeader()) {
              layerHeaders.put(targetLayerId, layerHeader);
            }

            final LayerEdits.LayerHeader resolvedHeader = layerHeaders.get(targetLayerId);
            if (resolvedHeader == null) {
              throw new JavaSDSException(SDSErrorCodes.INVALID_LAYER_ID.getCode(), Util.getUserMessage(invalidLayerMessageKey, targetLayerId));
            }

            final JSONObject layerDef = SvcDefUtil.getLayer(service, targetLayerId);
            final boolean hasZ = LyrDefUtil.hasZ(layerDef);
            final boolean hasM = LyrDefUtil.hasM(layerDef);

            final EditRecord editRecord = new EditRecord(layerEdits, resolvedHeader, hasZ, hasM);
            pendingRecords.add(editRecord);
          }
        });
      }
    }
  }

  /**
   * Go to next.
   *
   * @return -- true if there are more records
   * @throws IOException the io exception
   */
  @Override
  public boolean next() throws IOException {
    current = pendingRecords.poll();
    while (current == null && !endReached) {
      try {
        loadNextCollection();
      } catch (InterruptedException e) {
        throw new IOException(e);
      } catch (RuntimeException e) {
        // the consumer stops here: stop reading, so that the reader does not wait on the queue
        reader.cancel(true);
        throw e;
      }
      current = pendingRecords.poll();
    }
    if (current == null && readError != null) {
      throw new IOException(readError);
    }
    return current != null;
  }

  /**
   * Importable fields
   *
   * @return list of import-able fields.
   */
  public List<String> fieldNames() {
    if (current == null) {
      return null;
    } else {
      return current.fieldNames;
    }
  }

  /**
   * Get the current layer id, or null if there is no current record.
   *
   * @return target layer id, or null when there is no current record
   */
  @Override
  public Integer layerId() {
    return current == null ? null : current.layerId;
  }

  /**
   * Get the current add list, or null if there is no current record.
   *
   * @return list of adds, or null when there is no current record
   */
  @Override
  public List<JSONObject> adds() {
    return current == null ? null : current.adds;
  }

  /**
   * Get the current update list, or null if there is no current record.
   *
   * @return list of updates, or null when there is no current record
   */
  @Override
  public List<JSONObject> updates() {
    return current == null ? null : current.updates;
  }

  /**
   * Get the current delete list, or null if there is no current record.
   *
   * @return list of ids to be deleted, or null when there is no current record
   */
  @Override
  public List<Object> deleteIds() {
    return current == null ? null : current.deleteIds;
  }

  /**
   * Does this collection have attachments.
   *
   * @return True if the collection has attachments.
   */
  @Override
  public boolean hasAttachments() {
    return current == null ? false : current.hasAttachments;
  }

  /**
   * Get the current attachment add list, or null if there is no current record.
   *
   * @return list of attachment adds, or null when there is no current record
   */
  @Override
  public List<JSONObject> attachmentAdds() {
    return current == null ? null : current.attachmentAdds;
  }

  /**
   * Get the current attachment update list, or null if there is no current record.
   *
   * @return list of attachment updates, or null when there is no current record
   */
  @Override
  public List<JSONObject> attachmentUpdates() {
    return current == null ? null : current.attachmentUpdates;
  }

  /**
   * Get the current attachment delete list, or null if there is no current record.
   *
   * @return list of attachment ids to be deleted, or null when there is no current record
   */
  @Override
  public List<String> attachmentDeleteIds() {
    return current == null ? null : current.attachmentDeleteIds;
  }

  /**
   * Get the number of bytes that we've processed.
   *
   * @return the processed bytes
   */
  @Override
  public long getBytesRead() {
    return countingInput.getByteCount();
  }

}
