/*
 * Holds the signed-in account and the per-user data around it, all built over one
 * SharedPreferences. The account, subjects and cart selections go through a store that prefixes
 * keys with "cache.", while acceptPrivacyRevision is written to the unprefixed store. Grades,
 * teachership, studentship and schoolbook caches use an EmptyStorage, and selection indexes use a
 * MemoryStorage. Each list cache gets a defaultAction that fetches through the ApiClient. login,
 * updateAccount and logout change the stored account and notify listeners in the order they were
 * added.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.UnitKey
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.GradesRequest
import com.ll100.leaf.client.StudentGradeSubjects
import com.ll100.leaf.client.StudentshipInfoListRequest
import com.ll100.leaf.client.TeacherTeachershipInfos
import com.ll100.leaf.client.TokenClient
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Subject2
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.model.User2
import com.ll100.leaf.utils.GsonConverter
import com.ll100.leaf.utils.ObservableCache
import com.ll100.leaf.utils.ParameterizedTypeImpl
import lib.common.storage.CachedStorage
import lib.common.storage.EmptyStorage
import lib.common.storage.MemoryStorage
import lib.common.storage.Preference
import lib.common.storage.PrefixedStorage
import lib.common.storage.SharedPreferencesStorage
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date

class AccountSession(
  private val leafClient: ApiClient,
  sharedPreferences: SharedPreferences,
  val tokenHolder: TokenClient
) {
  private val preferenceStore: SharedPreferencesStorage
  private val lifecycleListeners = mutableListOf<AccountListener>()

  /**
   * Holds selectGradeIndex and selectSemesterIndex; clearCaches empties it.
   */
  private val memoryStore: MemoryStorage = MemoryStorage()
  /**
   * Backing store for the grades, teachershipInfos, studentshipInfos and selectedSchoolbookIds
   * caches, in place of cacheStore.
   */
  private val memoryCache: EmptyStorage = EmptyStorage()

  private val cacheStore: PrefixedStorage
  private val cache: CachedStorage

  val accountStore: Preference<User2>

  private val subjectsCache: ObservableCache<ArrayList<Subject2>>
  val subjects: ObservableCache<ArrayList<Subject2>>
    get() = subjectsCache

  private val gradesCache: ObservableCache<ArrayList<Grade>>
  val grades: ObservableCache<ArrayList<Grade>>
    get() = gradesCache

  private val teachershipInfosCache: ObservableCache<ArrayList<TeachershipInfo>>
  val teachershipInfos: ObservableCache<ArrayList<TeachershipInfo>>
    get() = teachershipInfosCache

  private val studentshipInfosCache: ObservableCache<ArrayList<Enrollment>>
  val studentshipInfos: ObservableCache<ArrayList<Enrollment>>
    get() = studentshipInfosCache

  val selectGradeIndex: Preference<Int>
  val selectSemesterIndex: Preference<Int>

  val selectedSchoolbookIds: ObservableCache<Long>

  val acceptPrivacyRevision: Preference<Int>
  val selectedCartQuestionIds: Preference<ArrayList<Long>>
  val unitPagesMapping: ObservableCache<Int>

  class HomeworkUnitSelectionType : TypeToken<UnitKey>()
  val homeworkUnitSelection: ObservableCache<UnitKey>

  val wechatCheckDate: Preference<Date>
  val bindPhoneCheckDate: Preference<Date>

  init {
    this.preferenceStore = SharedPreferencesStorage(sharedPreferences)

    // Every key written through cacheStore or cache lands in the preferences as "cache." plus its
    // name, for example "cache.account".
    this.cacheStore = PrefixedStorage(this.preferenceStore, "cache.")
    this.cache = CachedStorage(this.cacheStore)

    // AccountRevisionInterceptor reads the revision from this preference, and updateAccount
    // overwrites it.
    accountStore = cache.preference("account", GsonConverter(User2::class.java))

    subjectsCache = ObservableCache(
      cacheStore,
      "subjects",
      ParameterizedTypeImpl(ArrayList::class.java, *arrayOf<Type>(Subject2::class.java)),
      1
    )
    // Needs a logged-in student account: both accountStore.get() and studentExtra are forced with
    // !!, so running it with no stored account or without studentExtra throws
    // NullPointerException.
    subjectsCache.defaultAction = {
      val account = accountStore.get()!!

      val student = account.studentExtra

      // Falls back from the class grade to the account grade, then to the default grade.
      val grade = student!!.primaryClazz?.gradeCode ?: account.primaryGrade?.code ?: Grade.defaultCode()

      leafClient.execute(StudentGradeSubjects().apply {
        resolvePath()
        setGrade(grade)
      })
    }

    gradesCache = ObservableCache<ArrayList<Grade>>(
      memoryCache,
      "grades",
      ParameterizedTypeImpl(ArrayList::class.java, *arrayOf<Type>(Grade::class.java)),
      7
    )
    gradesCache.defaultAction = {
      leafClient.execute(GradesRequest().apply {
        setGradesPath()
      })
    }

    teachershipInfosCache = ObservableCache<ArrayList<TeachershipInfo>>(
      memoryCache,
      "teachershipInfos",
      ParameterizedTypeImpl(ArrayList::class.java, *arrayOf<Type>(TeachershipInfo::class.java)),
      3
    )
    teachershipInfosCache.defaultAction = {
      leafClient.execute(TeacherTeachershipInfos().apply {
        usePathTeachershipInfos()
      })
    }

    studentshipInfosCache = ObservableCache<ArrayList<Enrollment>>(
      memoryCache,
      "studentshipInfos",
      ParameterizedTypeImpl(ArrayList::class.java, *arrayOf<Type>(Enrollment::class.java)),
      3
    )
    studentshipInfosCache.defaultAction = {
      leafClient.execute(StudentshipInfoListRequest().apply {
        setPath()
      })
    }

    // Integer.TYPE is the primitive int class, given to GsonConverter as the value type of the two
    // index preferences and the privacy revision.
    val intType = Integer.TYPE
    this.selectGradeIndex = memoryStore.preference("selectGradeIndex", GsonConverter(intType))
    this.selectSemesterIndex = memoryStore.preference("selectSemesterIndex", GsonConverter(intType))

    this.selectedSchoolbookIds = ObservableCache<Long>(
      memoryCache,
      "selectedSchoolbookIds",
      ParameterizedTypeImpl(java.lang.Long.TYPE, *arrayOf<Type>()),
      3
    )
    // Written to preferenceStore directly, outside the prefixed cache store that cache.clear() in
    // clearCaches works on.
    this.acceptPrivacyRevision = preferenceStore.preference("acceptPrivacyRevision", GsonConverter(intType))

    this.selectedCartQuestionIds = cache.preference(
      "selectedCartQuestionIds",
      GsonConverter(object : TypeToken<List<Long>>() {}.type)
    )
    this.unitPagesMapping = ObservableCache<Int>(
      cacheStore,
      "unitPagesMapping",
      object : TypeToken<Int>() {},
      30
    )

    this.cache.preference("member_reminder_date", GsonConverter<Date>(Date::class.java))

    homeworkUnitSelection = ObservableCache<UnitKey>(
      cacheStore,
      "homeworkUnitSelection",
      HomeworkUnitSelectionType(),
      30
    )

    wechatCheckDate = cache.preference("wechat_check_date", GsonConverter(Date::class.java))
    bindPhoneCheckDate = cache.preference("bind_phone_check_date", GsonConverter(Date::class.java))
  }

  /**
   * The account is stored before listeners run, so onAccountLoaded handlers can already read it
   * from accountStore.
   */
  fun login(account: User2) {
    Timber.d("Try login user: %s", account.usercode)

    accountStore.set(account)

    lifecycleListeners.forEach { it.onAccountLoaded(account) }
  }

  /**
   * Listeners run before clearCaches, so stored data is still in place while onAccountCleared
   * executes.
   */
  fun logout() {
    lifecycleListeners.forEach { it.onAccountCleared() }

    clearCaches()
  }

  /**
   * The old account is read before being overwritten so listeners receive both. The new account is
   * posted on the default EventBus before the listeners are called.
   */
  fun updateAccount(newAccount: User2) {
    val oldAccount = this.accountStore.get()
    this.accountStore.set(newAccount)

    EventBus.getDefault().post(newAccount)
    lifecycleListeners.forEach { it.onAccountSwitched(newAccount, oldAccount) }
  }

  /**
   * No duplicate check is made, so a listener added twice is notified twice per event.
   */
  fun addLifecycleListener(lifecycle: AccountListener) {
    this.lifecycleListeners.add(lifecycle)
  }

  /**
   * Clears the prefixed cache store, the memory store and the five ObservableCache instances
   * listed. logout calls this after notifying listeners.
   */
  fun clearCaches() {
    cache.clear()
    memoryStore.clear()
    subjectsCache.clear()
    gradesCache.clear()
    teachershipInfosCache.clear()
    studentshipInfosCache.clear()

    selectedSchoolbookIds.clear()
  }
}
