# The job queue shared by the stand-ins sbatch, qsub, squeue and qstat (sourced, not run). A job is the
# file $STUB_QUEUE/<id> ("pid user name start-seconds"); it is listed while its process runs. Job ids
# count up from 1000001, so they have the seven digits the GA's qsub branch reads.
Q=${STUB_QUEUE:-$HOME/.stub-queue}
mkdir -p "$Q"
submit() {   # name, stdout file, stderr file (%s = id), script; prints the id
  local id
  id=$(flock "$Q/next" bash -c 'read -r n < "$0"; n=$(( ${n:-1000000} + 1 )); echo $n > "$0"; echo $n' "$Q/next")
  local out err
  out=$(printf "$2" $id) err=$(printf "$3" $id)
  if [ "$out" = "$err" ]; then setsid bash "$4" > "$out" 2>&1 < /dev/null &
  else setsid bash "$4" > "$out" 2> "$err" < /dev/null &
  fi
  echo "$! ${USER:-$(id -un)} $1 $(date +%s)" > "$Q/$id"
  echo $id
}
jobs_of() {  # user (empty: everyone); prints "id user name seconds" for each job still running
  local f pid user name start
  for f in "$Q"/[0-9]*; do
    [ -e "$f" ] || continue
    read -r pid user name start < "$f"
    if [[ $(ps -o stat= -p "$pid") == [^Z]* ]]; then
      [ -z "$1" ] || [ "$1" = "$user" ] && echo "${f##*/} $user $name $(( $(date +%s) - start ))"
    else rm -f "$f"; fi
  done
}
user_arg() { while getopts u:h o; do [ $o = u ] && echo "$OPTARG"; done; }
