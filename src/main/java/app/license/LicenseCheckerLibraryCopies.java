package app.license;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.TargetHolder;
import androidx.appcompat.widget.HeartbeatManager;

import access.AccessibilityOverrider;

import app.agentutil.DeviceUtils2;
import app.integrity.IntegrityClientPair;
import app.integrity.IntegrityManager;
import app.integrity.IntegrityStatement;

import com.zenroren.device.license.LicensePromptActivity;

import decoding.DecoderSettings;
import decoding.NotFoundException;

import detector.AlignmentPatternFinder;
import detector.BarcodeResult;
import detector.ResultPoint;

import com.google.zxing.common.detector.MathUtils;
import helper.PolicyStore;

import inject.Enforcer;
import inject.Provider;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;

import matrix.BitMatrix;

import token.TypeToken;

import types.ObjectConstructor;
import types.TypeUtils;

/**
 * Library copies moved out of LicenseChecker unchanged (GAPS.md, "Library copies"): kind 3 (a
 * dependency-injection provider of the integrity client pair), kind 2 (zxing's alignment-pattern
 * search over a BitMatrix) and the int constructor's kinds 1, 4 and 5 with kind 1's toString
 * (Gson's constructor selection, Guava's toString holder). No job reaches them; this file stays
 * outside the build (its constructors are named after this file, so that it parses).
 */
final class LicenseCheckerLibraryCopies implements Enforcer {

    // Selects which role this instance plays; set by the constructors.
    public final int kind;
    public Object value;
    public Object other;

    public LicenseCheckerLibraryCopies(Provider managerProvider, Provider statementProvider) {
        this.kind = 3;
        this.value = managerProvider;
        this.other = statementProvider;
    }

    @Override
    public Object get() {
        // Both providers are asked again on every call, so each call returns a new pair.
        return new IntegrityClientPair(((IntegrityManager) ((Provider) this.value).get()), ((IntegrityStatement) ((Provider) this.other).get()));
    }

    public LicenseCheckerLibraryCopies(BitMatrix bitMatrix) {
        this.kind = 2;
        // other stays null here, so findAlignment() passes null settings to the finder.
        this.value = bitMatrix;
    }

    /**
     * Each run is taken as spanning 7 modules. With runs of 70 and 84 pixels the size is 154 / 14
     * = 11. If one run is NaN the other is used alone; if both are NaN the result is NaN.
     */
    public float calculateModuleSize(ResultPoint bottomLeft, ResultPoint topLeft) {
        int bottomLeft2X = (int) bottomLeft.x;
        int bottomLeft2Y = (int) bottomLeft.y;
        int topLeft2X = (int) topLeft.x;
        int topLeft2Y = (int) topLeft.y;
        float moduleSizeEst1 = sizeOfBlackWhiteBlackRunBothWays(bottomLeft2X, bottomLeft2Y, topLeft2X, topLeft2Y);
        float moduleSizeEst2 = sizeOfBlackWhiteBlackRunBothWays((int) topLeft.x, (int) topLeft.y, (int) bottomLeft.x, (int) bottomLeft.y);
        if (Float.isNaN(moduleSizeEst1)) {
            return moduleSizeEst2 / 7.0f;
        }
        if (Float.isNaN(moduleSizeEst2)) {
            return moduleSizeEst1 / 7.0f;
        }
        return (moduleSizeEst1 + moduleSizeEst2) / 14.0f;
    }

    public float sizeOfBlackWhiteBlackRunBothWays(int fromX, int fromY, int toX, int toY) {
        float result = sizeOfBlackWhiteBlackRun(fromX, fromY, toX, toY);
        // Continue the run in the opposite direction, clipped to the image bounds.
        float scale = 1.0f;
        // Mirror the end point through the start. The clip factor from x shrinks the y offset so
        // the direction is kept. For example, fromX 10 and toX 40 give -20, a scale of 10 / 30,
        // and otherToX 0.
        int otherToX = fromX - (toX - fromX);
        if (otherToX < 0) {
            scale = ((float) fromX) / ((float) (fromX - otherToX));
            otherToX = 0;
        } else if (otherToX >= ((BitMatrix) this.value).width) {
            scale = ((float) ((((BitMatrix) this.value).width - 1) - fromX)) / ((float) (otherToX - fromX));
            otherToX = ((BitMatrix) this.value).width - 1;
        }
        int otherToY = (int) (((float) fromY) - (((float) (toY - fromY)) * scale));
        // The factor from clipping y is applied to the x offset in the return below.
        scale = 1.0f;
        if (otherToY < 0) {
            scale = ((float) fromY) / ((float) (fromY - otherToY));
            otherToY = 0;
        } else if (otherToY >= ((BitMatrix) this.value).height) {
            scale = ((float) ((((BitMatrix) this.value).height - 1) - fromY)) / ((float) (otherToY - fromY));
            otherToY = ((BitMatrix) this.value).height - 1;
        }
        // The start pixel is counted by both runs, hence the minus 1. A NaN from either run makes
        // the result NaN.
        return (result + sizeOfBlackWhiteBlackRun(fromX, fromY, (int) (((float) (otherToX - fromX)) * scale + fromX), otherToY)) - 1.0f;
    }

    // Walks the line with Bresenham's algorithm (y along the major axis) and
    // measures the distance covered by a black-white-black run.
    public float sizeOfBlackWhiteBlackRun(int fromX, int fromY, int toX, int toY) {
        // When the line is not steep the axes are swapped, and realX and realY swap them back for
        // each pixel read.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        if (!steep) {
            int temp = fromX;
            fromX = fromY;
            fromY = temp;
            int temp2 = toX;
            toX = toY;
            toY = temp2;
        }
        int dx = Math.abs(toY - fromY);
        int dy = Math.abs(toX - fromX);
        // Starting at -dx / 2 makes the first minor-axis step happen halfway along a major-axis
        // segment.
        int error = (-dx) / 2;
        int xStep = fromY < toY ? 1 : -1;
        int yStep = fromX < toX ? 1 : -1;
        int state = 0;
        int x = fromX;
        int y = fromY;
        while (true) {
            // The loop runs one step past toY, so the end pixel itself is tested.
            if (y == toY + xStep) {
                break;
            }
            int realX = steep ? x : y;
            int realY = steep ? y : x;
            boolean z2 = state == 1;
            // States 0 and 2 advance on white and state 1 advances on black, so the walk must
            // start on black. It returns at the white that ends the second black run.
            if (!(z2 ^ ((BitMatrix) this.value).get(realX, realY))) {
                if (state == 2) {
                    return MathUtils.distance(y, x, fromY, fromX);
                }
                state++;
            }
            error += dy;
            if (error > 0) {
                if (x == toX) {
                    break;
                }
                x += yStep;
                error -= dx;
            }
            y += xStep;
        }
        // A line that ends inside the second black run uses the pixel just past the end as the
        // boundary. Fewer transitions give NaN.
        if (state == 2) {
            return MathUtils.distance(toY + xStep, toX, fromY, fromX);
        }
        return Float.NaN;
    }

    public LicenseCheckerLibraryCopies(int kind) {
        this.kind = kind;
        // Kind 4 leaves both fields null. Kind 5 shares one immutable empty list. Every other
        // kind, including 1, gets an empty creator map and the accessibility overrider.
        switch (kind) {
            case 4:
                return;
            case 5:
                this.other = this.value = Collections.EMPTY_LIST;
                return;
            default:
                Map map = Collections.EMPTY_MAP;
                this.other = AccessibilityOverrider.INSTANCE;
                this.value = map;
        }
    }

    /**
     * Checks run in this order: registered creator by full type, then by raw class, then a no-arg
     * constructor, then collection and map defaults, then PolicyStore.
     */
    public ObjectConstructor createConstructor(TypeToken typeToken) {
        Type type = typeToken.type;
        Class cls = typeToken.rawType;
        // Registered instance creators are not handled here and are treated as a type error.
        Object invoker2 = ((Map) this.value).get(type);
        if (invoker2 != null) {
            throw new ClassCastException();
        }
        Object invoker = ((Map) this.value).get(cls);
        if (invoker != null) {
            throw new ClassCastException();
        }
        ObjectConstructor fromABICreator = null;
        try {
            // Finds a no-arg constructor of any visibility. Interfaces and classes without one
            // throw here and fall through to the defaults.
            AccessibleObject defaultConstructor = cls.getDeclaredConstructor();
            if (!defaultConstructor.isAccessible()) {
                ((AccessibilityOverrider) this.other).makeAccessible(defaultConstructor);
            }
            fromABICreator = new TargetHolder(defaultConstructor, 7);
        } catch (NoSuchMethodException e) {
        }
        if (fromABICreator != null) {
            return fromABICreator;
        }
        // Subtypes are tested before their supertypes. SortedSet and EnumSet come before Set, and
        // ConcurrentNavigableMap comes before ConcurrentMap and SortedMap.
        if (Collection.class.isAssignableFrom(cls)) {
            if (SortedSet.class.isAssignableFrom(cls)) {
                fromABICreator = new HeartbeatManager(9);
            } else if (EnumSet.class.isAssignableFrom(cls)) {
                fromABICreator = new TargetHolder(type, 8);
            } else if (Set.class.isAssignableFrom(cls)) {
                fromABICreator = new HeartbeatManager(10);
            } else if (Queue.class.isAssignableFrom(cls)) {
                fromABICreator = new HeartbeatManager(11);
            } else {
                fromABICreator = new HeartbeatManager(12);
            }
        } else if (Map.class.isAssignableFrom(cls)) {
            if (ConcurrentNavigableMap.class.isAssignableFrom(cls)) {
                fromABICreator = new HeartbeatManager(13);
            } else if (ConcurrentMap.class.isAssignableFrom(cls)) {
                fromABICreator = new HeartbeatManager(5);
            } else if (SortedMap.class.isAssignableFrom(cls)) {
                fromABICreator = new HeartbeatManager(6);
            } else if (!(type instanceof ParameterizedType) || String.class.isAssignableFrom(TypeUtils.getRawType(TypeUtils.resolve(((ParameterizedType) type).getActualTypeArguments()[0])))) {
                fromABICreator = new HeartbeatManager(8);
            } else {
                fromABICreator = new HeartbeatManager(7);
            }
        }
        if (fromABICreator != null) {
            return fromABICreator;
        }
        return new PolicyStore(cls, type);
    }

    // Scans rows outward from the estimated centre for a 1:1:1 black-white-black pattern.
    public BarcodeResult findAlignment(float moduleSize, float allowanceFactor, int estAlignmentX, int estAlignmentY) throws NotFoundException {
        // The window is ±allowance around the estimate, clipped to the image. With moduleSize 4
        // and allowanceFactor 4 it is 33 pixels wide when unclipped, and anything under 12 pixels
        // fails.
        int allowance = (int) (allowanceFactor * moduleSize);
        int alignmentAreaLeftX = Math.max(0, estAlignmentX - allowance);
        int alignmentAreaRightX = Math.min(((BitMatrix) this.value).width - 1, estAlignmentX + allowance);
        int widthInModules = alignmentAreaRightX - alignmentAreaLeftX;
        if (((float) widthInModules) < moduleSize * 3.0f) {
            throw NotFoundException.NOT_FOUND;
        }
        int alignmentAreaTopY = Math.max(0, estAlignmentY - allowance);
        int heightInModules = Math.min(((BitMatrix) this.value).height - 1, estAlignmentY + allowance) - alignmentAreaTopY;
        if (((float) heightInModules) < moduleSize * 3.0f) {
            throw NotFoundException.NOT_FOUND;
        }
        AlignmentPatternFinder finder = new AlignmentPatternFinder((BitMatrix) this.value, alignmentAreaLeftX, alignmentAreaTopY, widthInModules, heightInModules, moduleSize, (DecoderSettings) this.other);
        int maxJ = finder.width + finder.startX;
        int middleI = finder.startY + (finder.height / 2);
        int[] stateCount = new int[3];
        for (int iGen = 0; iGen < finder.height; iGen++) {
            // Rows are visited as middle, -1, +1, -2, +2, and so on.
            int i = middleI + ((iGen & 1) == 0 ? (iGen + 1) / 2 : -((iGen + 1) / 2));
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int j = finder.startX;
            // Leading white is skipped because its true length to the left is unknown.
            while (j < maxJ && !finder.image.get(j, i)) {
                j++;
            }
            int currentState = 0;
            while (j < maxJ) {
                if (finder.image.get(j, i)) {
                    if (currentState == 1) {
                        stateCount[1] = stateCount[1] + 1;
                    } else if (currentState != 2) {
                        currentState++;
                        stateCount[currentState] = stateCount[currentState] + 1;
                    } else {
                        if (finder.foundPatternCross(stateCount)) {
                            BarcodeResult confirmed = finder.handlePossibleCenter(i, j, stateCount);
                            if (confirmed != null) {
                                return confirmed;
                            }
                        }
                        // stateCount holds white, black, white. The trailing white becomes the
                        // next pattern's leading white.
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        currentState = 1;
                    }
                } else {
                    if (currentState == 1) {
                        currentState = 2;
                    }
                    stateCount[currentState] = stateCount[currentState] + 1;
                }
                j++;
            }
            // Retry with maxJ so a pattern touching the window's right edge is still tested.
            if (finder.foundPatternCross(stateCount)) {
                BarcodeResult confirmed2 = finder.handlePossibleCenter(i, maxJ, stateCount);
                if (confirmed2 != null) {
                    return confirmed2;
                }
            }
        }
        if (finder.possibleCenters.isEmpty()) {
            throw NotFoundException.NOT_FOUND;
        }
        // With no confirmed centre, the first entry in possibleCenters is used.
        return (BarcodeResult) finder.possibleCenters.get(0);
    }

    @Override
    public String toString() {
        int i = this.kind;
        // Only kind 1 prints its map, which the int constructor leaves empty.
        if (i != 1) {
            return super.toString();
        }
        return ((Map) this.value).toString();
    }
}
