/*
 * Keeps the chosen theme name in memory and in SharedPreferences, and maps it to a style resource.
 * create loads the saved name, so getThemeRes is usable at once.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ll100.bang_math.R

class ThemeStore(private val preferences: SharedPreferences) {
  private var themeName: String? = null

  fun getThemeRes(): Int? {
    // Only the name "teacher" maps to a style. A null name or any other name returns null.
    return when(themeName) {
      "teacher" -> R.style.TeacherTheme
      else -> null
    }
  }

  fun load() {
    themeName = preferences.getString(themeKey, null)
  }

  fun saveTheme(theme: String?) {
    this.themeName = theme
    preferences.edit {
      // SharedPreferences treats a null value as a removal, so saving null makes a later load
      // return null.
      putString(themeKey, theme)
    }
  }
  companion object Factory {
    private const val themeKey = "theme"

    fun create(sharedPreferences: SharedPreferences): ThemeStore {
      val themeStore = ThemeStore(sharedPreferences)
      themeStore.load()
      return themeStore
    }
  }
}
