/*
 * Holds save-game progress in static fields and serializes it with read and write, which use one
 * fixed field order and must stay in step. Unlock queries combine progress, a bit mask per skill
 * group and CheatFlags.unlockAll, mapping level indices to groups and tiers through SkillLevels.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Persistent game state
public final class SaveData
{
	public static boolean	enabled;
	public static int		difficulty;
	public static int		maxDifficulty;
	public static int		coins;
	public static boolean	hintShown;
	public static boolean	tutorialDone;

	private static int			unlockedMask;
	private static int			progress;
	/**
	 * One mask per group, 0 to 4, in which a level's bit is its index within its group.
	 */
	private static int[]		skillBits	= new int[5];
	private static int[]		levelBits	= new int[12];

	/**
	 * Leaves difficulty, maxDifficulty, coins and tutorialDone unchanged.
	 */
	public static void reset()
	{
		enabled     = false;
		hintShown   = false;
		unlockedMask = 0;
		progress     = 0;
		for (int i = 0; i < skillBits.length; i++)
		{
			skillBits[i] = 0;
		}
		for (int i = 0; i < levelBits.length; i++)
		{
			levelBits[i] = 0;
		}
	}

	// Skips following levels of tier 2 and above, then raises progress past them.
	public static void completeLevel(int levelIdx)
	{
		// For example, if levels 4 and 5 are tier 2 or higher and level 3 is completed, levelIdx
		// becomes 5 and progress becomes at least 6.
		while (SkillLevels.tierOf(levelIdx + 1) >= 2)
		{
			levelIdx++;
		}
		progress = Math.max(levelIdx + 1, progress);
	}

	// Returns true only when the bit was not set before.
	public static boolean setUnlockedBit(int bit)
	{
		// Java masks the shift count to its low 5 bits, so bit 32 acts as bit 0.
		if ((unlockedMask & (1 << bit)) == 0)
		{
			unlockedMask |= 1 << bit;
			return true;
		}
		return false;
	}

	public static boolean isAllCompleted()
	{
		return CheatFlags.unlockAll || progress == SkillLevels.firstLevelOf(5);
	}

	public static boolean isGroupUnlocked(int skill)
	{
		if (CheatFlags.unlockAll)
		{
			return true;
		}
		if (skill == 4)
		{
			// Group 4 also needs at least 20 skill bits set across all five groups.
			int totalBits = 0;
			for (int t = 0; t < 5; t++)
			{
				totalBits += countBits(t);
			}
			if (totalBits < 20)
			{
				return false;
			}
		}
		return progress >= SkillLevels.firstLevelOf(skill);
	}

	public static boolean isLevelAvailable(int featureIdx)
	{
		if (featureIdx >= Settings.levelFlags.length || Settings.levelFlags[featureIdx] == 0)
		{
			return false;
		}
		if (CheatFlags.unlockAll)
		{
			return true;
		}
		// progress is the highest level index that may be opened, and completeLevel raises it.
		if (featureIdx > progress)
		{
			return false;
		}
		// Higher tiers need more bits collected in the level's group
		int count = countBits(SkillLevels.groupOf(featureIdx));
		// Tiers other than 2, 3 and 4 need no skill bits.
		switch (SkillLevels.tierOf(featureIdx))
		{
		case 4:
			if (count < 5)
			{
				return false;
			}
			break;
		case 3:
			if (count < 3)
			{
				return false;
			}
			break;
		case 2:
			if (count < 1)
			{
				return false;
			}
			break;
		}
		return true;
	}

	public static boolean hasSkillBit(int globalBit)
	{
		int group = SkillLevels.groupOf(globalBit);
		int local = globalBit - SkillLevels.firstLevelOf(group);
		return (skillBits[group] & (1 << local)) != 0;
	}

	// Sets the bit; returns true when the group count reaches 1, 3 or 5 with it.
	public static boolean setSkillBit(int globalBit)
	{
		int group = SkillLevels.groupOf(globalBit);
		int local = globalBit - SkillLevels.firstLevelOf(group);
		if ((skillBits[group] & (1 << local)) == 0)
		{
			skillBits[group] |= 1 << local;
			int count = countBits(group);
			// For example, setting a group's third bit returns true and its fourth returns false.
			return count == 1 || count == 3 || count == 5;
		}
		return false;
	}

	private static int countBits(int groupIdx)
	{
		int bits = 0;
		int mask = skillBits[groupIdx];
		// A mask with bit 31 set is negative, so the loop ends at once and the group counts 0.
		while (mask > 0)
		{
			bits += mask & 1;
			mask >>= 1;
		}
		return bits;
	}

	/**
	 * difficulty and maxDifficulty are stored as single bytes and read back unsigned, so only
	 * values 0 to 255 round-trip.
	 */
	public static void read(DataInputStream in) throws IOException
	{
		enabled      = in.readBoolean();
		difficulty   = in.readUnsignedByte();
		maxDifficulty = in.readUnsignedByte();
		coins        = in.readInt();
		hintShown    = in.readBoolean();
		tutorialDone = in.readBoolean();
		unlockedMask = in.readInt();
		progress     = in.readInt();
		for (int i = 0; i < skillBits.length; i++)
		{
			skillBits[i] = in.readInt();
		}
		for (int i = 0; i < levelBits.length; i++)
		{
			levelBits[i] = in.readInt();
		}
	}

	/**
	 * Writes 85 bytes in total, 65 of them for the two int arrays.
	 */
	public static void write(DataOutputStream out) throws IOException
	{
		out.writeBoolean(enabled);
		out.writeByte(difficulty);
		out.writeByte(maxDifficulty);
		out.writeInt(coins);
		out.writeBoolean(hintShown);
		out.writeBoolean(tutorialDone);
		out.writeInt(unlockedMask);
		out.writeInt(progress);
		for (int i = 0; i < skillBits.length; i++)
		{
			out.writeInt(skillBits[i]);
		}
		for (int i = 0; i < levelBits.length; i++)
		{
			out.writeInt(levelBits[i]);
		}
	}
}
