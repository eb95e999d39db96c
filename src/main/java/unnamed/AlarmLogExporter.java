/*
 * Writes the project's alarm definitions to a binary download file. The 60-byte header holds an
 * int 1, a 48-byte zero-padded name, an int 0 and the alarm count. A fixed 280-byte record per
 * alarm follows. Each alarm is marked clean once its record is written. With no alarms the file is
 * left empty but is still returned as an output file.
 */
package unnamed;

import com.renlalio.common.model.alarms.Alarm;
import com.renlalio.common.model.alarms.AlarmDataManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;

public class AlarmLogExporter extends DownloadFileWriter
{
    private AlarmDataManager alarmManager;

    public AlarmLogExporter()
    {
        super();
    }

    /**
     * Alarms are taken from the project passed in, not from a global context.
     */
    public AlarmLogExporter(String fName, java.io.File fDownloadFolder, AdcProject project)
    {
        super(fName, fDownloadFolder);
        alarmManager = project.getAlarmData();
    }

    @Override
    public Vector<File> save()
    {
        File alarmLogFile  =null;

        // targetFolder, when set, takes the place of the download folder.
        if (targetFolder == null)
            alarmLogFile = new File(getDownloadFolder(), getFileName());
        else
            alarmLogFile = new File(targetFolder, getFileName());

        try(DataOutputStream dataOutStream = openStream(alarmLogFile))
        {
            writeAlarms(dataOutStream,alarmManager);

            addOutputFile(alarmLogFile);
            return getOutputFiles();
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }

        return null;
    }

       private void writeAlarms(DataOutputStream dataOutStream, AlarmDataManager alarms)
       {
           try
           {
               if (!alarms.isEmpty())
               {
                   dataOutStream.writeInt((int) 1);


                   // ByteBuffer pads the name with zero bytes up to 48. Text longer than the
                   // buffer throws BufferOverflowException, which the catch below passes on to save.
                   dataOutStream.write(ByteBuffer.allocate(48).put(("alarm_log_data\0").getBytes()).array());
                   dataOutStream.writeInt((int) 0);
                   // ByteBuffer is big-endian by default, so this writes the same 4 bytes as
                   // writeInt would.
                   dataOutStream.write(ByteBuffer.allocate(4).putInt(alarms.getAlarms().size()).array());

                   for (Iterator<Alarm> alarmsIterator = alarms.getAlarms().iterator(); alarmsIterator.hasNext();)
                   {
                       Alarm alarm = alarmsIterator.next();

                       AdcAbstractTag tag = alarm.getTriggerTag();

                       // The alarm id is narrowed to int to fit its 4-byte slot.
                       dataOutStream.write(ByteBuffer.allocate(4).putInt((int) alarm.getAlarmId()).array());

                       // Trigger tag id, or 0 without a trigger tag.
                       if (tag == null) {
                           dataOutStream.writeLong(0);
                       } else {
                           dataOutStream.writeLong(tag.getLongSystemId());
                       }

                       if (tag == null) {
                           // Byte.valueOf("0") is the byte value 0, so a missing tag gives a
                           // 24-byte field of zeros. Otherwise the system id text is zero-padded
                           // to 24 bytes.
                           dataOutStream.write(ByteBuffer.allocate((int) 24).put((Byte.valueOf("0")).byteValue()).array());
                       } else {
                           dataOutStream.write(ByteBuffer.allocate((int) 24).put((tag.getSystemId()).getBytes()).array());
                       }
                       if (tag == null) {
                           // Tag name field of 144 bytes, zero-padded. A longer name overflows the
                           // buffer, and the exception stops the write with the rest of the file
                           // missing.
                           dataOutStream.write(ByteBuffer.allocate((int) 144).put((Byte.valueOf("0")).byteValue()).array());
                       } else {
                           dataOutStream.write(ByteBuffer.allocate((int) 144).put((tag.getTagName()).getBytes()).array());
                       }
                       // Three 4-byte threshold slots follow: low, high and hysteresis. They are
                       // floats for float tags and ints otherwise. Boolean tags put the high
                       // threshold in the low slot, so it appears twice.
                       if (tag != null && tag.isFloatTag()) {
                           dataOutStream.writeFloat(alarm.getThresholdLow());
                       } else if (tag != null && tag.isBooleanTag()) {
                           dataOutStream.writeInt((int) alarm.getThresholdHigh());
                       } else {
                           dataOutStream.writeInt((int) alarm.getThresholdLow());
                       }
                       if (tag != null && tag.isFloatTag()) {
                           dataOutStream.writeFloat(alarm.getThresholdHigh());
                       } else {
                           dataOutStream.writeInt((int) alarm.getThresholdHigh());
                       }
                       if (tag != null && tag.isFloatTag()) {
                           dataOutStream.writeFloat(alarm.getHysteresis());
                       } else {
                           dataOutStream.writeInt((int) alarm.getHysteresis());
                       }

                       // Three ints: operation, message colour and font colour.
                       dataOutStream.writeInt(alarm.getOperation()); // operation
                       dataOutStream.writeInt(alarm.getAlarmMessageColor());
                       dataOutStream.writeInt(alarm.getAlarmMessageFontColor());

                       // The variable is reused. Mask and state tag ids follow as 8-byte longs,
                       // each 0 when absent.
                       tag = alarm.getMaskTag(); // mask data operand

                       if (tag == null) {
                           dataOutStream.writeLong(0);
                       } else {
                           dataOutStream.writeLong(tag.getLongSystemId());
                       }
                       tag = alarm.getStateTag(); // state data operand
                       if (tag == null) {
                           dataOutStream.writeLong(0);
                       } else {
                           dataOutStream.writeLong(tag.getLongSystemId());
                       }

                       dataOutStream.writeBoolean(alarm.isAckRequired()); // requires acknowledgment
                       dataOutStream.writeBoolean(alarm.isLogTriggered()); // log triggered
                       dataOutStream.writeBoolean(alarm.isLogUserAck()); // log user ack
                       dataOutStream.writeBoolean(alarm.isLogResolved()); // log resolved
                       dataOutStream.writeBoolean(alarm.isDirty()); // dirty
                       // Pads the flag block to 8 bytes with three fixed false values.
                       dataOutStream.writeBoolean(Boolean.FALSE);
                       dataOutStream.writeBoolean(Boolean.FALSE);
                       dataOutStream.writeBoolean(Boolean.FALSE);

                       // Message field of 52 bytes, zero-padded. Record size check:
                       // 4+8+24+144+12+12+16+8+52 = 280 bytes.
                       dataOutStream.write(ByteBuffer.allocate((int) 52).put((alarm.getAlarmMessage()).getBytes()).array());

                       // Runs after the record is written, so the dirty flag in the file shows the
                       // state before this save.
                       alarm.setClean();
                   }
               }

           }
           catch (IllegalArgumentException ex)
           {
               // Rethrown so that save returns null for this error type.
               throw ex;
           }
           catch (Exception e)
           {
               throw new RuntimeException(e);
           }
       }


}
