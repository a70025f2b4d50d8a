/*
 * Pins the conversions behind the records window's columns, from the recorder's text form to what
 * the table shows, each with a worked value. Seconds become hh:mm:ss and status codes become
 * words. Day-first slashed dates become ISO order and back, and ages count whole years.
 */
package de.eltetia.livetec.ecg.desktop.records;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The conversions behind the records window's columns.
 */
class RecordingServiceTest
{
    @Test
    void recordColumnsAreConvertedFromTheRecordersText()
    {
        // 3725 s is 1 h 2 min 5 s. 90000 s gives 25 hours, so hours are not wrapped at a day, and
        // the recorder's "(null)" gives zeros.
        assertEquals( "01:02:05", RecordingService.getLengthOfRecording( "3725" ) );
        assertEquals( "25:00:00", RecordingService.getLengthOfRecording( "90000" ) );
        assertEquals( "00:00:00", RecordingService.getLengthOfRecording( "(null)" ) );

        assertEquals( "Prepared", RecordingService.getStatus( "0" ) );
        assertEquals( "Recording", RecordingService.getStatus( "1" ) );
        assertEquals( "Recorded", RecordingService.getStatus( "2" ) );
        // An unknown status code gives an empty string, not an exception.
        assertEquals( "", RecordingService.getStatus( "7" ) );

        // The input is day/month/year/hour/minute/second; the seconds are dropped, and the reverse
        // conversion below fills them with 00.
        assertEquals( "2024-03-05/ 14:07", RecordingService.getStartOfRecording( "05/03/2024/14/07/30" ) );
        assertEquals( "2000-01-01/ 00:00", RecordingService.getStartOfRecording( "(null)" ) );
        assertEquals( "05/03/2024/14/07/00", RecordingService.getStartOfRecordingSlashSeparated( "2024-03-05/ 14:07" ) );
        assertEquals( "1980-05-10", RecordingService.getSortableDateOfBirth( "10/05/1980" ) );

        // A year counts only from the birthday on: one day before the 40th birthday gives 39, the
        // day itself gives 40.
        assertEquals( 39, RecordsTableController.ageAtRecordingDate( "1980-05-10", "2020-05-09/ 10:00" ) );
        assertEquals( 40, RecordsTableController.ageAtRecordingDate( "1980-05-10", "2020-05-10/ 10:00" ) );
    }
}
