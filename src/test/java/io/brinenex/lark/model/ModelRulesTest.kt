/*
 * Robolectric tests that pin the rules of the model classes. They cover the device ID file that
 * both Device classes share, and the device model name. They also cover how CustomLocation clamps
 * and prints its values, how CustomTime and its converter handle time zones and text, how
 * AnswerConverter turns answers into JSON and back, and the Wikipedia links built by both Species
 * classes. Each test builds its own objects; only the device test touches a file, which it deletes
 * first.
 */
package io.brinenex.lark.model

import android.location.Location
import io.brinenex.lark.model.answer.AnswerConverter
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.model.fielddata.CustomLocation
import io.brinenex.lark.model.fielddata.CustomTime
import io.brinenex.lark.model.fielddata.CustomTimeConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import io.brinenex.lark.model.additional_data.Device as OldDevice
import io.brinenex.lark.model.species.Species as OldSpecies
import io.brinenex.lark.model.taxons.Species as TaxonSpecies
import io.brinenex.lark.model.userdata.Device as NewDevice

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun deviceKeepsItsIdAndReplacesABadOne() {
        // Deleting the ID file forces NewDevice to create a fresh ID, so the test does not depend
        // on a file left in the cache dir by an earlier run.
        val idFile = File(app.cacheDir, "deviceID.txt").apply { delete() }
        val id = NewDevice(app).deviceID
        assertEquals(id, idFile.readText())
        assertEquals(id, OldDevice(app).deviceUUID) // both versions keep the same file
        // Three malformed contents: a string that is no ID at all, the ID uppercased with each
        // dash turned into F, and the valid ID followed by a newline. The last case shows the
        // stored text must match exactly, with no trimming.
        for (bad in listOf("not-an-id", id.uppercase().replace('-', 'F'), "$id\n")) {
            idFile.writeText(bad)
            val new = NewDevice(app).deviceID
            assertNotEquals(bad, new)
            assertEquals(new, idFile.readText())
            // NewDevice has just replaced the bad value, so the test writes it again to make
            // OldDevice face the same bad content; OldDevice must then write back the ID it
            // returns.
            idFile.writeText(bad)
            assertEquals(OldDevice(app).deviceUUID, idFile.readText())
        }
        // The manufacturer is capitalised and put in front of the model. With model "acme X1",
        // which already starts with the manufacturer, OldDevice still gives "Acme X1" and does not
        // repeat the manufacturer.
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("X1")
        assertEquals("Acme X1", NewDevice(app).model)
        ShadowBuild.setModel("acme X1")
        assertEquals("Acme X1", OldDevice(app).model)
    }

    @Test fun customLocationClampsDefaultsAndPrints() {
        val high = CustomLocation("", 100.0, 200.0, 3e7f, 9000.0)
        val low = CustomLocation("", -100.0, -200.0, -5f, -20000.0)
        // Each field is clamped to a range: latitude to ±90, longitude to ±180, accuracy from 0 to
        // 2e7, and altitude from -11034 to 8848.86. So 3e7 becomes 2e7 and 9000 becomes 8848.86.
        assertEquals(listOf(90.0, 180.0, 2e7, 8848.86), with(high) { listOf(getLatitude(), getLongitude(), getAccuracy().toDouble(), getAltitude()) })
        assertEquals(listOf(-90.0, -180.0, 0.0, -11034.0), with(low) { listOf(getLatitude(), getLongitude(), getAccuracy().toDouble(), getAltitude()) })
        // Without a name, toString gives "lat, lon" and the short form separates the two with two
        // spaces. Once a name is set, toString puts the name on its own line above the coordinates
        // in brackets, and the short form is the name alone.
        assertEquals("90.0, 180.0", high.toString())
        assertEquals("90.0  180.0", high.toStringShort())
        high.setName("Meadow")
        assertEquals("Meadow\n(90.0, 180.0)", high.toString())
        assertEquals("Meadow", high.toStringShort())
        assertTrue(CustomLocation().isDefault())
        val fix = CustomLocation(Location("gps").apply { accuracy = 2e7f })
        // A location built from a fix is not default, even at the maximum accuracy. Setting its
        // name to defaultName is enough to make isDefault true.
        assertFalse(fix.isDefault())
        fix.setName(CustomLocation.defaultName)
        assertTrue(fix.isDefault())
    }

    @Test fun customTimeShowsItsZoneAndConverterRoundTrips() {
        val instant = Date(1704141000000L) // 2024-01-01 20:30:00 UTC
        val time = CustomTime(instant, TimeZone.getTimeZone("Asia/Tokyo"))
        // Tokyo is UTC+9, so the instant 20:30 UTC shows as 05:30 on the next calendar day.
        // toCalendar keeps the same instant but reads its fields in that zone: day 2, hour 5.
        assertEquals("05:30:00", time.toStringForUITime())
        assertEquals("2 Jan 2024", time.toStringForUIDate())
        with(time.toCalendar()) { assertEquals(listOf(instant, 2, 5), listOf(this.time, get(Calendar.DAY_OF_MONTH), get(Calendar.HOUR_OF_DAY))) }
        val converter = CustomTimeConverter()
        val deviceZone = TimeZone.getDefault()
        // The converter formats in the process-wide default zone, so the test fixes it to Berlin
        // and restores it in finally; otherwise later tests would run in Berlin time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            val text = converter.fromDateTimeToString(instant)
            assertEquals("2024-01-01 21:30:00 CET", text)
            assertEquals(instant, converter.fromStringToDateTime(text))
        } finally { TimeZone.setDefault(deviceZone) }
        // Text without a time part does not parse: the converter gives null rather than throwing.
        assertNull(converter.fromStringToDateTime("2024-01-01"))
        assertEquals("Asia/Tokyo", converter.fromTimeZoneToString(converter.fromStringToTimeZone("Asia/Tokyo")))
        // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad stored zone reads
        // back as GMT.
        assertEquals("GMT", converter.fromStringToTimeZone("Nowhere/Land").id)
    }

    @Test fun answerConverterRoundTripAndBadJson() {
        val converter = AnswerConverter()
        val json = converter.toJson(listOf(AnswerElement(OldSpecies("Alauda arvensis", "Skylark", "lark.png", "https://w/x"), 0.75)))
        val back = converter.fromJson(json)!!.single()
        assertEquals(0.75, back.probability, 0.0)
        with(back.species) { assertEquals(listOf("Alauda arvensis", "Skylark", "lark.png", "https://w/x"), listOf(speciesNameLatin, speciesNameCommon, imageUrl, wikiUrl)) }
        // Truncated JSON, an object where a list is expected, and null input all give null instead
        // of an exception.
        assertNull(converter.fromJson("[{\"species\":"))
        assertNull(converter.fromJson("{}"))
        assertNull(converter.fromJson(null))
        assertNull(converter.toJson(null))
    }

    @Test fun speciesWikiUrls() {
        // The wikiUrl passed in is replaced when generateWikiUrl runs. The language code becomes
        // the subdomain and the space in the Latin name becomes an underscore.
        val taxon = TaxonSpecies("Alauda arvensis", null, null, "https://old")
        taxon.generateWikiUrl("de")
        assertEquals("https://de.wikipedia.org/wiki/Alauda_arvensis", taxon.wikiUrl)
        taxon.generateWikiUrl(null)
        assertEquals("https://en.wikipedia.org/wiki/Alauda_arvensis", taxon.wikiUrl)
        val old = OldSpecies("Alauda arvensis")
        old.setCurrentLanguage("de")
        assertEquals("https://de.wikipedia.org/wiki/Alauda_arvensis", old.wikiUrl)
        // Unlike the taxon class, which falls back to "en", the old Species drops the language
        // subdomain entirely when the language is null.
        old.setCurrentLanguage(null)
        assertEquals("https://wikipedia.org/wiki/Alauda_arvensis", old.wikiUrl)
    }
}
