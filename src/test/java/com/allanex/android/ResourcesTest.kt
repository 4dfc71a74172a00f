/*
 * Compares every compiled R field for drawables, fonts, strings and styles with the id that the
 * runtime resources give for the same name. It also checks that each resource the code uses
 * resolves. Fields with no runtime resource are skipped, but at least one field must match.
 */
package com.allanex.android

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    @Test
    fun everyShippedResourceHasTheIdOfRJava() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        var shipped = 0
        listOf(R.drawable::class.java, R.font::class.java, R.string::class.java, R.style::class.java).forEach { type ->
            type.fields.forEach { field ->
                // R.java writes a style's dots as underscores.
                val name = if (type == R.style::class.java) field.name.replace('_', '.') else field.name
                val found = context.resources.getIdentifier(name, type.simpleName, context.packageName)
                // getIdentifier gives 0 for a name with no resource, so only shipped resources are
                // compared.
                if (found != 0) {
                    shipped++
                    assertEquals(name, field.getInt(null), found)
                }
            }
        }
        // The resources the code uses are among them, the six fields R.java gained too.
        listOf(R.drawable.ic_allanex, R.font.manrope, R.style.Theme_AllaNex, R.string.auth_confirmpassword, R.string.android_legalterms,
            R.string.android_legalprivacy, R.string.common_upload, R.string.page_photos, R.string.page_settings).forEach {
            // getResourceEntryName throws Resources.NotFoundException for an id with no resource,
            // so each listed id must exist.
            assertNotEquals(0, context.resources.getResourceEntryName(it).length)
        }
        assertNotEquals(0, shipped)
    }
}
