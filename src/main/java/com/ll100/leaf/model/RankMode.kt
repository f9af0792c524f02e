/*
 * Ranking modes, each giving its own display label, where rank and shanghai_rank share the same
 * label; deserialize accepts only exact constant names and returns null for anything else.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.Deserializer

enum class RankMode: Deserializer<RankMode> {
  percent {
    override fun label(): String {
      return "正确率"
    }
  },

  rank {
    override fun label(): String {
      return "等级"
    }
  },

  shanghai_rank {
    override fun label(): String {
      return "等级"
    }
  }
  ;

  abstract fun label(): String

  override fun deserialize(jsonEnum: String): RankMode? {
    return when(jsonEnum) {
      "percent", "rank", "shanghai_rank" -> valueOf(jsonEnum)
      else -> null
    }
  }
}
