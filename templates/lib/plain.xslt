<?xml version="1.0" encoding="UTF-8"?>
<!--
	Shared part of the print templates, imported by them. PrintTemplate hands the transformer a
	parsed template without a location, so a template's own import is read from the working folder
	(href="templates/lib/..."), while the files here import each other by their own location.
	It writes the whole XSL-FO document: one page sequence holding the importing template's $title
	and whatever the template renders for /Report in mode "body". The named templates below draw
	headings, plain tables and label/value lists from the report's elements.

	Columns are named by a space-separated list of keys, read on each row element:
	  name         the row's attribute "name"
	  Contact/name the attribute "name" of the row's first child element Contact
	  ../name      the attribute "name" of the row's parent
	  ^Club/name   the attribute "name" of the row's nearest ancestor Club
	  .            the row's own text
	Rows may add their own cell values by matching the row in mode "cell" (see Match below).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:variable name="title"/>
	<xsl:variable name="landscape" select="false()"/>

	<!-- Every match once, also when it is printed under several referees or divisions -->
	<xsl:key name="match-id" match="Match" use="@id"/>
	<xsl:variable name="matches" select="//Match[generate-id() = generate-id(key('match-id', @id)[1])]"/>
	<xsl:key name="match-day" match="Match" use="concat(@year, '-', @doy)"/>
	<xsl:key name="match-arena" match="Match" use="@arena"/>
	<xsl:key name="match-team" match="Match" use="@home | @away"/>

	<!-- The registrations of clubs, one or several (a whole edition under Registrations) -->
	<xsl:variable name="clubs" select="/Report/Club | /Report/Registrations/Club"/>

	<xsl:template match="/">
		<fo:root font-family="Helvetica" font-size="9pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" margin="1.5cm">
					<xsl:choose>
						<xsl:when test="$landscape">
							<xsl:attribute name="page-width">29.7cm</xsl:attribute>
							<xsl:attribute name="page-height">21cm</xsl:attribute>
						</xsl:when>
						<xsl:otherwise>
							<xsl:attribute name="page-width">21cm</xsl:attribute>
							<xsl:attribute name="page-height">29.7cm</xsl:attribute>
						</xsl:otherwise>
					</xsl:choose>
					<fo:region-body>
						<xsl:if test="/Report/CupPrintSettings/BackgroundImage">
							<xsl:attribute name="background-image"><xsl:value-of select="/Report/CupPrintSettings/BackgroundImage"/></xsl:attribute>
						</xsl:if>
					</fo:region-body>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:flow flow-name="xsl-region-body">
					<xsl:if test="/Report/CupPrintSettings/CornerImage">
						<fo:block text-align="right"><fo:external-graphic src="{/Report/CupPrintSettings/CornerImage}" content-height="1.5cm"/></fo:block>
					</xsl:if>
					<xsl:if test="string($title)">
						<fo:block font-size="14pt" font-weight="bold" space-after="0.3cm"><xsl:value-of select="$title"/></fo:block>
					</xsl:if>
					<xsl:apply-templates select="/Report" mode="body"/>
					<fo:block/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="*" mode="body"/>

	<!-- A bold heading line; with break set, it starts a new page -->
	<xsl:template name="heading">
		<xsl:param name="text"/>
		<xsl:param name="break" select="false()"/>
		<fo:block font-size="11pt" font-weight="bold" space-before="0.4cm" space-after="0.2cm" keep-with-next="always">
			<xsl:if test="$break">
				<xsl:attribute name="break-before">page</xsl:attribute>
			</xsl:if>
			<xsl:value-of select="$text"/>
		</fo:block>
	</xsl:template>

	<!--
		A table with a header row and one row per element of rows; nothing when rows is empty.
		With chrono set, rows are ordered by their year, doy and time (matches); then by the sort key.
	-->
	<xsl:template name="table">
		<xsl:param name="rows"/>
		<xsl:param name="cols"/>
		<xsl:param name="heads"/>
		<xsl:param name="widths"/>
		<xsl:param name="chrono" select="false()"/>
		<xsl:param name="sort"/>
		<xsl:if test="$rows">
			<fo:table table-layout="fixed" width="100%" space-after="0.3cm">
				<xsl:call-template name="columns">
					<xsl:with-param name="cols" select="normalize-space($cols)"/>
					<xsl:with-param name="widths" select="normalize-space($widths)"/>
				</xsl:call-template>
				<fo:table-header>
					<fo:table-row font-weight="bold">
						<xsl:call-template name="head-cells">
							<xsl:with-param name="cols" select="normalize-space($cols)"/>
							<xsl:with-param name="heads" select="$heads"/>
						</xsl:call-template>
					</fo:table-row>
				</fo:table-header>
				<fo:table-body>
					<xsl:for-each select="$rows">
						<xsl:sort select="@year[$chrono]" data-type="number"/>
						<xsl:sort select="@doy[$chrono]" data-type="number"/>
						<xsl:sort select="@time[$chrono]"/>
						<xsl:sort select="@*[name() = $sort]"/>
						<fo:table-row>
							<xsl:call-template name="cells">
								<xsl:with-param name="cols" select="normalize-space($cols)"/>
							</xsl:call-template>
						</fo:table-row>
					</xsl:for-each>
				</fo:table-body>
			</fo:table>
		</xsl:if>
	</xsl:template>

	<!-- Label and value lines for one element: one line per key of cols with a value -->
	<xsl:template name="fields">
		<xsl:param name="node" select="."/>
		<xsl:param name="cols"/>
		<xsl:param name="heads"/>
		<xsl:if test="normalize-space($cols)">
			<xsl:variable name="col" select="substring-before(concat(normalize-space($cols), ' '), ' ')"/>
			<xsl:variable name="value">
				<xsl:apply-templates select="$node" mode="cell">
					<xsl:with-param name="col" select="$col"/>
				</xsl:apply-templates>
			</xsl:variable>
			<xsl:if test="normalize-space($value)">
				<fo:block>
					<fo:inline font-weight="bold"><xsl:value-of select="substring-before(concat($heads, '|'), '|')"/>: </fo:inline>
					<xsl:value-of select="$value"/>
				</fo:block>
			</xsl:if>
			<xsl:call-template name="fields">
				<xsl:with-param name="node" select="$node"/>
				<xsl:with-param name="cols" select="substring-after(normalize-space($cols), ' ')"/>
				<xsl:with-param name="heads" select="substring-after($heads, '|')"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template name="columns">
		<xsl:param name="cols"/>
		<xsl:param name="widths"/>
		<xsl:if test="$cols">
			<xsl:variable name="width" select="substring-before(concat($widths, ' '), ' ')"/>
			<fo:table-column>
				<xsl:attribute name="column-width">proportional-column-width(<xsl:choose><xsl:when test="$width"><xsl:value-of select="$width"/></xsl:when><xsl:otherwise>1</xsl:otherwise></xsl:choose>)</xsl:attribute>
			</fo:table-column>
			<xsl:call-template name="columns">
				<xsl:with-param name="cols" select="substring-after($cols, ' ')"/>
				<xsl:with-param name="widths" select="substring-after($widths, ' ')"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template name="head-cells">
		<xsl:param name="cols"/>
		<xsl:param name="heads"/>
		<xsl:if test="$cols">
			<fo:table-cell padding="1pt 4pt 1pt 0pt" border-bottom="0.5pt solid black">
				<fo:block><xsl:value-of select="substring-before(concat($heads, '|'), '|')"/></fo:block>
			</fo:table-cell>
			<xsl:call-template name="head-cells">
				<xsl:with-param name="cols" select="substring-after($cols, ' ')"/>
				<xsl:with-param name="heads" select="substring-after($heads, '|')"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template name="cells">
		<xsl:param name="cols"/>
		<xsl:if test="$cols">
			<fo:table-cell padding="1pt 4pt 1pt 0pt" border-bottom="0.5pt solid #bbbbbb">
				<fo:block>
					<xsl:apply-templates select="." mode="cell">
						<xsl:with-param name="col" select="substring-before(concat($cols, ' '), ' ')"/>
					</xsl:apply-templates>
				</fo:block>
			</fo:table-cell>
			<xsl:call-template name="cells">
				<xsl:with-param name="cols" select="substring-after($cols, ' ')"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>

	<xsl:template match="*" mode="cell">
		<xsl:param name="col"/>
		<xsl:call-template name="value">
			<xsl:with-param name="col" select="$col"/>
		</xsl:call-template>
	</xsl:template>

	<!--
		The value of one column key on the context element. Any row also has teamCount and
		teamPersons: the number of teams (Teams/Team) below it and the sum of their persons.
	-->
	<xsl:template name="value">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = '.'">
				<xsl:value-of select="normalize-space(.)"/>
			</xsl:when>
			<xsl:when test="$col = 'teamCount'">
				<xsl:value-of select="count(.//Teams/Team)"/>
			</xsl:when>
			<xsl:when test="$col = 'teamPersons'">
				<xsl:value-of select="sum(.//Teams/Team/@persons)"/>
			</xsl:when>
			<xsl:when test="starts-with($col, '../')">
				<xsl:for-each select="..">
					<xsl:call-template name="value">
						<xsl:with-param name="col" select="substring-after($col, '/')"/>
					</xsl:call-template>
				</xsl:for-each>
			</xsl:when>
			<xsl:when test="starts-with($col, '^')">
				<xsl:for-each select="ancestor::*[name() = substring-before(substring($col, 2), '/')][1]">
					<xsl:apply-templates select="." mode="cell">
						<xsl:with-param name="col" select="substring-after($col, '/')"/>
					</xsl:apply-templates>
				</xsl:for-each>
			</xsl:when>
			<xsl:when test="contains($col, '/')">
				<xsl:for-each select="*[name() = substring-before($col, '/')][1]">
					<xsl:apply-templates select="." mode="cell">
						<xsl:with-param name="col" select="substring-after($col, '/')"/>
					</xsl:apply-templates>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="@*[name() = $col]"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!--
		Match columns beside its attributes: result (total or per period), teams (home - away),
		referees (names and positions) and players (home and away players).
	-->
	<xsl:template match="Match | FirstMatch" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'result'">
				<xsl:choose>
					<xsl:when test="@homeResult != ''"><xsl:value-of select="@homeResult"/> - <xsl:value-of select="@awayResult"/></xsl:when>
					<xsl:otherwise>
						<xsl:for-each select="Result/Period">
							<xsl:if test="position() &gt; 1">, </xsl:if>
							<xsl:value-of select="@homeResult"/>-<xsl:value-of select="@awayResult"/>
						</xsl:for-each>
					</xsl:otherwise>
				</xsl:choose>
			</xsl:when>
			<xsl:when test="$col = 'teams'">
				<xsl:value-of select="@home"/> - <xsl:value-of select="@away"/>
			</xsl:when>
			<xsl:when test="$col = 'referees'">
				<xsl:for-each select="Referees/Referee">
					<xsl:if test="position() &gt; 1">, </xsl:if>
					<xsl:value-of select="@name"/>
					<xsl:if test="@position != ''"> (<xsl:value-of select="@position"/>)</xsl:if>
				</xsl:for-each>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- A receipt line: the names of the groups above it, then its own name -->
	<xsl:template match="Leaf" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'path'">
				<xsl:for-each select="ancestor::Group[@name != '']">
					<xsl:value-of select="@name"/>
					<xsl:text>, </xsl:text>
				</xsl:for-each>
				<xsl:value-of select="@name"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
