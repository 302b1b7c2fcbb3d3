# SkyMe Spotify helper: reports the Windows media session (SMTC) of Spotify as one JSON line per
# change on stdout and runs the commands read from stdin.
# Commands: toggle | next | prev | cover | shuffle 0|1 | repeat 0|1|2 | seek <ms> | rate <ms> | match <text>
$ErrorActionPreference = 'Stop'
Add-Type -AssemblyName System.Runtime.WindowsRuntime
$asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
function Await($op, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($op))
    $task.Wait(-1) | Out-Null
    $task.Result
}
function Emit($obj) {
    [Console]::Out.WriteLine(($obj | ConvertTo-Json -Compress))
    [Console]::Out.Flush()
}
[Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime] | Out-Null
[Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType = WindowsRuntime] | Out-Null
$manager = Await ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]::RequestAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])
$match = 'spotify'
$rate = 600
$last = ''
$lastBeat = [DateTime]::UtcNow
$lastTrack = ''
$pending = [Console]::In.ReadLineAsync()

function Find-Session {
    foreach ($s in $manager.GetSessions()) {
        if ($s.SourceAppUserModelId.ToLower().Contains($match)) { return $s }
    }
    return $null
}

function Send-Cover($session) {
    try {
        $props = Await ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
        if ($null -eq $props.Thumbnail) { Emit @{ cover = $true; data = '' }; return }
        $stream = Await ($props.Thumbnail.OpenReadAsync()) ([Windows.Storage.Streams.IRandomAccessStreamWithContentType])
        $read = [System.IO.WindowsRuntimeStreamExtensions]::AsStreamForRead($stream)
        $memory = New-Object System.IO.MemoryStream
        $read.CopyTo($memory)
        Emit @{ cover = $true; data = [Convert]::ToBase64String($memory.ToArray()) }
    } catch {
        Emit @{ error = "cover: $($_.Exception.Message)" }
    }
}

function Run-Command($line, $session) {
    $parts = $line.Trim().Split(' ')
    switch ($parts[0]) {
        'rate' { $script:rate = [int]$parts[1]; return }
        'match' { $script:match = $parts[1].ToLower(); $script:last = ''; return }
    }
    if ($null -eq $session) { return }
    switch ($parts[0]) {
        'toggle' { Await ($session.TryTogglePlayPauseAsync()) ([bool]) | Out-Null }
        'next' { Await ($session.TrySkipNextAsync()) ([bool]) | Out-Null }
        'prev' { Await ($session.TrySkipPreviousAsync()) ([bool]) | Out-Null }
        'cover' { Send-Cover $session }
        'shuffle' { Await ($session.TryChangeShuffleActiveAsync($parts[1] -eq '1')) ([bool]) | Out-Null }
        'repeat' { Await ($session.TryChangeAutoRepeatModeAsync([Windows.Media.MediaPlaybackAutoRepeatMode][int]$parts[1])) ([bool]) | Out-Null }
        'seek' { Await ($session.TryChangePlaybackPositionAsync([long]$parts[1] * 10000)) ([bool]) | Out-Null }
    }
}

while ($true) {
    $session = Find-Session
    while ($pending.IsCompleted) {
        if ($null -eq $pending.Result) { exit 0 }
        try { Run-Command $pending.Result $session } catch { Emit @{ error = $_.Exception.Message } }
        $pending = [Console]::In.ReadLineAsync()
    }
    if ($null -eq $session) {
        $state = @{ session = $false }
    } else {
        $props = Await ($session.TryGetMediaPropertiesAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties])
        $info = $session.GetPlaybackInfo()
        $timeline = $session.GetTimelineProperties()
        $controls = $info.Controls
        $shuffle = if ($null -eq $info.IsShuffleActive) { -1 } elseif ($info.IsShuffleActive) { 1 } else { 0 }
        $repeat = if ($null -eq $info.AutoRepeatMode) { -1 } else { [int]$info.AutoRepeatMode }
        $state = [ordered]@{
            session = $true; title = $props.Title; artist = $props.Artist; album = $props.AlbumTitle; albumArtist = $props.AlbumArtist
            status = [int]$info.PlaybackStatus; shuffle = $shuffle; repeat = $repeat
            pos = [long]$timeline.Position.TotalMilliseconds; end = [long]$timeline.EndTime.TotalMilliseconds
            age = [long]([DateTimeOffset]::Now - $timeline.LastUpdatedTime).TotalMilliseconds
            updated = [long]$timeline.LastUpdatedTime.ToUnixTimeMilliseconds()
            canToggle = $controls.IsPlayPauseToggleEnabled; canNext = $controls.IsNextEnabled; canPrev = $controls.IsPreviousEnabled
            canShuffle = $controls.IsShuffleEnabled; canRepeat = $controls.IsRepeatEnabled; canSeek = $controls.IsPlaybackPositionEnabled
        }
        $track = "$($props.Title)|$($props.Artist)"
        if ($track -ne $lastTrack) { $lastTrack = $track; Send-Cover $session }
    }
    $json = $state | ConvertTo-Json -Compress
    $key = $json -replace '"age":-?\d+,', ''
    if ($key -ne $last -or ([DateTime]::UtcNow - $lastBeat).TotalSeconds -ge 2) {
        $last = $key
        $lastBeat = [DateTime]::UtcNow
        [Console]::Out.WriteLine($json)
        [Console]::Out.Flush()
    }
    Start-Sleep -Milliseconds $rate
}
