// Stand-in for Minecraft's Direction (game not available here): the six block faces with their axis and step.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(Axis axis, AxisDirection axisDirection, int stepX, int stepY, int stepZ) {
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public enum Axis {
        X, Y, Z;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final java.util.List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = java.util.List.of(faces);
        }

        @Override
        public java.util.Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
